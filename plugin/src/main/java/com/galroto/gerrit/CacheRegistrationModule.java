/*
 * Declares the plugin's caches and cached queues to Guice so that they exist before code that
 * injects them runs. Every cache module here is installed unconditionally except the repository
 * size mapping cache, which depends on the ORC notifications flag.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.commit_object.GerritRepoRefsUpdateCache;
import com.galroto.gerrit.commit_object.GerritRepoValidateCache;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectsCachedQueue;
import com.galroto.gerrit.transports.orc.RepositorySizeMappingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

/**
 * Registers caches of the plugin.
 */
public class CacheRegistrationModule extends AbstractModule {
    private final ConfigurationModuleHelper configurationHelper;

    @Inject
    CacheRegistrationModule(ConfigurationModuleHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void configure() {
        install(CacheParameters.GERRIT_VISIBILITY_MODULE);
        install(TeamForgeCommitObjectsCachedQueue.MODULE);
        install(GerritRevUpdatesCachedQueue.MODULE);
        install(GerritRepoRefsUpdateCache.MODULE);
        install(GerritRepoValidateCache.MODULE);
        // With ORC notifications off, nothing in this module binds the repository size mapping
        // cache, so nothing may inject it in that setup.
        if (configurationHelper.getOrcNotificationsSupported()) {
            install(RepositorySizeMappingCache.GERRIT_VISIBILITY_MODULE);
        }
        // The adapter parameters cache takes its timeout from the configuration helper, read when
        // the module is configured.
        install(TeamForgeScmAdapterParametersCache
                .moduleWithListener(configurationHelper
                        .getTeamForgeScmAdapterParametersCacheTimeout()));
    }
}
