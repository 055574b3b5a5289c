/*
 * Supplies UserGroupsRolesProvider through AbstractProviderProvider by handing it the version
 * provider, the web environment, and the TeamForge62 and TeamForge70 implementation classes.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class UserGroupsRolesProviderProvider
        extends AbstractProviderProvider<UserGroupsRolesProvider> {

    @Inject
    UserGroupsRolesProviderProvider(TeamForgeVersionProvider versionProvider,
                                    WebEnv env) {
        super(versionProvider,
              env,
              TeamForge62UserGroupsRolesProvider.class,
              TeamForge70UserGroupsRolesProvider.class);
    }
}
