package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.annotations.GerritSitePath;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.repository.browser.RepositoryBrowserModule;
import com.galroto.gerrit.rest.HistoryProtectionRestModule;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.galroto.gerrit.template.MailTemplateModule;
import com.galroto.gerrit.workflow.CnPredicateProvider;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.annotations.Exports;
import com.google.gerrit.extensions.config.CapabilityDefinition;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.gerrit.rules.PredicateProvider;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

/**
 * Installs the TeamForge history protection features: REST, API, meta and mail modules, the
 * parameters cache, event and ref validation listeners, a top menu and a capability; with them the
 * repository browser and the cn submit-rule predicates of the same plugin.
 */
public class TeamForgeHistoryProtectionModule extends AbstractModule {

    private final ConfigurationModuleHelper configurationHelper;
    private final RepositoryBrowserModule repositoryBrowserModule;
    private final Provider<TeamForgeVersionDiscoverer> versionProvider;

    @Inject
    TeamForgeHistoryProtectionModule(ConfigurationModuleHelper configurationHelper,
            RepositoryBrowserModule repositoryBrowserModule, Provider<TeamForgeVersionDiscoverer> versionProvider) {
        this.configurationHelper = configurationHelper;
        this.repositoryBrowserModule = repositoryBrowserModule;
        this.versionProvider = versionProvider;
    }

    @Override
    protected void configure() {
    	// On a replication slave nothing is bound, so none of the listeners, menu or capability
    	// exist there.
    	if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
    		// history protection disabled
    		return;
    	}
        install(new HistoryProtectionRestModule());
        // From TeamForge 8.1 on the repository browser installs the TeamForge API and meta modules
        // and the parameters cache itself (RepositoryBrowserModule.isRepositoryBrowserEnabled);
        // they may be bound only once, so below 8.1 they are installed here.
        install(repositoryBrowserModule);
        if (TeamForgeVersionDiscoverer.Version.VERSION_81.code > versionProvider.get().get().code) {
            install(new TeamForgeApiModule());
            install(new TeamForgeMetaModule());
            // The cache timeout comes from the plugin configuration.
            install(TeamForgeScmAdapterParametersCache.moduleWithListener(configurationHelper.getTeamForgeScmAdapterParametersCacheTimeout()));
        }
        install(new MailTemplateModule());
        DynamicSet.bind(binder(), PredicateProvider.class).to(CnPredicateProvider.class);
        DynamicSet.bind(binder(), EventListener.class).to(HistoryProtectionEventListener.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), RefOperationValidationListener.class).to(HistoryProtectionValidationListener.class).in(Scopes.SINGLETON);
        DynamicSet.bind(binder(), TopMenu.class).to(HistoryProtectionTopMenu.class);
        // The capability is exported under this name, which is the name permissions refer to.
        bind(CapabilityDefinition.class).annotatedWith(Exports.named("deleteHistoryProtectionRefs")).to(DeleteHpRefsCapability.class);
    }

    /**
     * Exposes the site directory as an absolute path string, computed once per injector.
     */
    @Provides
    @Singleton
    @GerritSitePath
    String getGerritSitePath(SitePaths sitePaths) {
        return sitePaths.site_path.toFile().getAbsolutePath(); // absolute path to the Gerrit site directory
    }
}
