/*
 * Builds avatar and profile-edit URLs from the configured server base URL and the user's account
 * name.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeDefaultAvatarProvider implements AvatarProvider {

    private final String teamForgeUrl;

    @Inject
    public TeamForgeDefaultAvatarProvider(@TeamForgeUrl String teamForgeUrl) {
        this.teamForgeUrl = teamForgeUrl;
    }

    @Override
    public String getUrl(IdentifiedUser forUser, int imageSize) {
        // With no preferred email, no avatar URL is built and null is returned.
        if (forUser.getAccount().getPreferredEmail() == null) {
            return null;
        }
        String userName = forUser.getAccount().getUserName().trim()
                .toLowerCase();
        // The path is the size, then the first character of the trimmed lowercase name, then its
        // hex encoding; user " Alice " at size 32 gives base + /avatar/32/a/ +
        // encodeEmailHex("alice").
        String url = this.teamForgeUrl
                + "/avatar/" + imageSize
                + "/" + userName.charAt(0)
                + "/" + AvatarUtil.encodeEmailHex(userName);
        return url;
    }

    @Override
    public String getChangeAvatarUrl(IdentifiedUser forUser) {
        // Unlike getUrl, the name is trimmed here but not lowercased.
        String url = this.teamForgeUrl
                + "/sf/global/do/editUser/"
                + forUser.getAccount().getUserName().trim();

        return url;
    }
}
