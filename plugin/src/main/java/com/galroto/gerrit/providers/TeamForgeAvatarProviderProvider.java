/*
 * Chooses the avatar implementation by server version: the base class receives one class per
 * version slot, Gravatar for the first three and the built-in server avatar provider for the last.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeAvatarProviderProvider extends AbstractProviderProvider<AvatarProvider> {

    @Inject
    protected TeamForgeAvatarProviderProvider(TeamForgeVersionProvider versionProvider,
              WebEnv env) {
        super(versionProvider,env,
              GravatarAvatarProvider.class,
              GravatarAvatarProvider.class,
              GravatarAvatarProvider.class,
              TeamForgeDefaultAvatarProvider.class);
    }

}
