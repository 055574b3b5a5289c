/*
 * Installs the Gerrit-visible cache declarations for the last-commit and branch-divergence caches,
 * plus the extended repository data provider module and an adapter-parameters cache with a
 * listener attached. It is installed only through the repository browser module's enabled path.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

public class CachesRegistrationModule extends AbstractModule {
    private final ConfigurationModuleHelper configHelper;

    @Inject
    CachesRegistrationModule(ConfigurationModuleHelper configHelper) {
        this.configHelper = configHelper;
    }

    @Override
    protected void configure() {
        install(LastCommitCache.GERRIT_VISIBILITY_MODULE);
        install(BranchDivergenceCache.GERRIT_VISIBILITY_MODULE);
        install(TeamForgeExtendedRepositoryDataProvider.MODULE);
        // The cache timeout is read from the configuration helper each time configure runs, not
        // when this module is constructed.
        install(TeamForgeScmAdapterParametersCache.moduleWithListener(configHelper.getTeamForgeScmAdapterParametersCacheTimeout()));
    }
}
