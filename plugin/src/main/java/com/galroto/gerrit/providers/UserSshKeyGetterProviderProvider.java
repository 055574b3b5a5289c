/*
 * Chooses the SSH key lookup by TeamForge version through AbstractProviderProvider.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The SCM SOAP key lookup serves every TeamForge version.
 */
@Singleton
public class UserSshKeyGetterProviderProvider extends AbstractProviderProvider<UserSshKeyGetter> {

    @Inject
    UserSshKeyGetterProviderProvider(TeamForgeVersionProvider versionProvider,
                                     WebEnv env) {
        // Both class slots name the same implementation.
        super(versionProvider,
              env,
              UserSshKeyGetter62Provider.class,
              UserSshKeyGetter62Provider.class);
    }
}
