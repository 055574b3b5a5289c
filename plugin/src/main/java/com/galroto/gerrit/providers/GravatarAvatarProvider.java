/*
 * Builds Gravatar image URLs from the user's preferred e-mail, hashed by AvatarUtil.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.inject.Singleton;

/**
 * Gravatar pictures, for TeamForge versions that serve no avatars of their own.
 */
@Singleton
public class GravatarAvatarProvider implements AvatarProvider {

    private static final String GRAVATAR_URL = "https://www.gravatar.com/avatar/";

    @Override
    public String getUrl(IdentifiedUser forUser, int imageSize) {
        String email = forUser.getAccount().getPreferredEmail();
        // A user without a preferred e-mail gets no avatar URL.
        if (email == null) {
            return null;
        }
        // d=identicon makes Gravatar serve a generated pattern for addresses that have no picture.
        String url = GRAVATAR_URL + AvatarUtil.encodeEmailHex(email) + "?d=identicon";
        // A size of 0 or less omits s and leaves Gravatar's default size. For example, 32 appends
        // "&s=32".
        return imageSize > 0 ? url + "&s=" + imageSize : url;
    }

    @Override
    public String getChangeAvatarUrl(IdentifiedUser forUser) {
        // The change-avatar link points at the Gravatar site itself, where users set their
        // pictures.
        return "https://www.gravatar.com";
    }
}
