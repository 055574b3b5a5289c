/*
 * Passes the TeamForge version provider, the web environment and the version-specific
 * TeamForgeGroupMembershipProvider classes to AbstractProviderProvider.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeGroupMembershipProviderProvider
        extends AbstractProviderProvider<TeamForgeGroupMembershipProvider> {

    @Inject
    TeamForgeGroupMembershipProviderProvider(TeamForgeVersionProvider versionProvider,
                                             WebEnv env) {
        // The first two class slots share TeamForgeGroupMembership62And70Provider, and the third
        // is TeamForgeGroupMembership80Provider.
        super(versionProvider,
              env,
              TeamForgeGroupMembership62And70Provider.class,
              TeamForgeGroupMembership62And70Provider.class,
              TeamForgeGroupMembership80Provider.class);
    }
}
