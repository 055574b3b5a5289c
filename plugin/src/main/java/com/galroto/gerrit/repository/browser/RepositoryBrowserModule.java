/*
 * Wires the repository browser into the plugin, but only when the discovered server version is at
 * least VERSION_81. Below that, configure binds nothing, so none of the modules, caches or
 * listeners below exist. When enabled, it installs cache registration, API, metadata,
 * configuration, HTTP server and container modules. It binds the cache initializer eagerly and
 * registers a ref-update listener and a change report formatter with Gerrit's extension points. It
 * also provides a singleton WebEnv built from a child injector that carries Gerrit's HTTP module.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.MappingsStandaloneModule;
import com.galroto.gerrit.TeamForgeApiModule;
import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.galroto.gerrit.caches.TeamForgeGerritMappingsUpdater;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.repository.browser.caches.CachesRegistrationModule;
import com.galroto.gerrit.repository.browser.git.RepositoryBrowserChangeFormatter;
import com.galroto.gerrit.repository.browser.httpd.ContainerModule;
import com.galroto.gerrit.repository.browser.httpd.RepositoryBrowserHttpdServerModule;
import com.galroto.gerrit.repository.browser.rest.ExpiringSynchronizers;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.git.ChangeReportFormatter;
import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

public class RepositoryBrowserModule extends FactoryModule {
    private final Provider<TeamForgeVersionDiscoverer> versionProvider;
    private final CachesRegistrationModule cachesRegistrator;

    @Inject
    RepositoryBrowserModule(Provider<TeamForgeVersionDiscoverer> versionProvider, CachesRegistrationModule cachesRegistrator) {
        this.versionProvider = versionProvider;
        this.cachesRegistrator = cachesRegistrator;
    }

    @Override
    protected void configure() {
        // The version check runs inside configure, so the version provider must already be
        // resolvable by the time this module is installed.
        if (!isRepositoryBrowserEnabled()) {
            return;
        }
        install(cachesRegistrator);
        install(new TeamForgeApiModule());
        install(new TeamForgeMetaModule());
        install(new RepositoryBrowserConfigurationModule());
        install(new RepositoryBrowserHttpdServerModule());
        install(new ContainerModule());
        install(new MappingsStandaloneModule());
        install(RepositoryBrowserCachesInitializer.module());
        factory(ExpiringSynchronizers.Factory.class);
        // An eager singleton means the cache initializer is created when the injector is built,
        // not on first use; the cache wrappers fetch their caches from it.
        bind(PluginCacheInitializer.class).to(RepositoryBrowserCachesInitializer.class).asEagerSingleton();
        // DynamicSet adds this listener alongside any others, while DynamicItem fills the single
        // ChangeReportFormatter slot with this implementation.
        DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(TeamForgeGerritMappingsUpdater.class).in(Scopes.SINGLETON);
        DynamicItem.bind(binder(), ChangeReportFormatter.class).to(RepositoryBrowserChangeFormatter.class);
    }

    @Provides
    @Singleton
    WebEnv getSyncEnv(Injector parentInjector, PluginGuiceEnvironment pluginEnv) {
        List<Module> modules = new ArrayList<>();
        modules.add(WebEnv.getGerritHttpModule(pluginEnv));
        // The child injector sees every parent binding and adds the HTTP module's bindings;
        // @Singleton means it is created once and shared through WebEnv.
        Injector injector = parentInjector.createChildInjector(modules);
        return new WebEnv(injector);
    }

    private boolean isRepositoryBrowserEnabled() {
        // Compares numeric version codes. The outer get() yields the discoverer and the inner
        // get() yields the discovered version, so the browser is enabled for VERSION_81 and any
        // version with a higher code.
        return TeamForgeVersionDiscoverer.Version.VERSION_81.code <= versionProvider.get().get().code;
    }
}
