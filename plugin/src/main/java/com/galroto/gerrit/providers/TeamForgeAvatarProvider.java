/*
 * Gerrit avatar extension that forwards both calls to an AvatarProvider. That provider is chosen
 * once, in the constructor, by TeamForgeAvatarProviderProvider, and stays fixed for the life of
 * this singleton.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.extensions.annotations.Listen;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Listen
@Singleton
public class TeamForgeAvatarProvider implements AvatarProvider {

    private final AvatarProvider avatarProvider;

    @Inject
    TeamForgeAvatarProvider(TeamForgeAvatarProviderProvider avatarProviderProvider) {
        // Resolved once here and reused by every later call.
        avatarProvider = avatarProviderProvider.get();
    }

    @Override
    public String getUrl(IdentifiedUser forUser, int imageSize) {
        return avatarProvider.getUrl(forUser,imageSize);
    }

    @Override
    public String getChangeAvatarUrl(IdentifiedUser forUser) {
        return avatarProvider.getChangeAvatarUrl(forUser);
    }
}
