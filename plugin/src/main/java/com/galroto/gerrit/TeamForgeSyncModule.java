/*
 * Guice wiring for the plugin, branching on the replication mode read from the injected
 * ConfigurationModuleHelper. In slave mode configure registers the login backend and SSH key
 * getter, hands the cache registration module to SlaveModule and stops. In master mode it also
 * binds caches, providers, factories and dynamic-set extensions, adds lifecycle listeners and
 * installs submodules. The three injected fields must be filled before configure runs, because two
 * of them are module instances installed as they are. The two provider methods build one WebEnv on
 * a child injector, whose servlet module also depends on the mode, and expose the site path as an
 * annotated string.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.annotations.GerritSitePath;
import com.galroto.gerrit.annotations.UserCreationSynchronizerCache;
import com.galroto.gerrit.caches.CacheRegistrationModule;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.caches.UserGroupMappingCacheModifier;
import com.galroto.gerrit.caches.UserGroupMappingCacheModifierProvider;
import com.galroto.gerrit.concurrency.DroppingExecutor;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifierLifecycle;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.converters.RoleClusterToAccessSectionsConverter;
import com.galroto.gerrit.converters.TeamUsernameToAccountConverter;
import com.galroto.gerrit.httpd.HttpdServerModule;
import com.galroto.gerrit.mail.GerritOutgoingEmailValidationListener;
import com.galroto.gerrit.meta.DashboardsMetaModule;
import com.galroto.gerrit.meta.MetaModule;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.providers.RepositoryDataMetaConfig;
import com.galroto.gerrit.providers.RepositoryDataMetaConfigProvider;
import com.galroto.gerrit.providers.RepositoryDataProvider;
import com.galroto.gerrit.providers.TeamForgeAvatarProviderProvider;
import com.galroto.gerrit.providers.TeamForgeCodeBrowserPathProvider;
import com.galroto.gerrit.providers.TeamForgeCodeBrowserPathProviderProvider;
import com.galroto.gerrit.providers.TeamForgeGerritMappingProvider;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProvider;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProviderProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProviderProvider;
import com.galroto.gerrit.providers.UserSshKeyGetter;
import com.galroto.gerrit.providers.UserSshKeyGetterProviderProvider;
import com.galroto.gerrit.replication.ReplicationModule;
import com.galroto.gerrit.replication.TeamForgeDestinationConfiguration;
import com.galroto.gerrit.replication.slave.SlaveModule;
import com.galroto.gerrit.replication.slave.httpd.SlaveServletModule;
import com.galroto.gerrit.rest.RestModule;
import com.galroto.gerrit.services.FullSyncService;
import com.galroto.gerrit.services.MasterFullSyncService;
import com.galroto.gerrit.webhooks.WebhooksModule;
import com.galroto.gerrit.workers.IntegrationUserPerformCreateGroup;
import com.galroto.gerrit.workers.ParentRepositoryConfiguratorExecutor;
import com.galroto.gerrit.workers.TeamForgeGerritMappingsUpdater;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupMembersRetrieval;
import com.google.gerrit.server.account.ReviewersGroupBackend;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.git.validators.CommitValidationListener;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.gerrit.server.validators.OutgoingEmailValidationListener;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Root Guice module of the plugin. In slave replication mode it installs SlaveModule and binds only
 * the TeamForge login, so none of the other bindings, listeners or dynamic sets below exist there.
 */
public class TeamForgeSyncModule extends DynamicSetModule {

    /**
     * Installed only on the master path, so it must be injected before configure runs; slaves
     * never install it.
     */
    @Inject
    ReplicationModule replicationModule;

    /**
     * Reaches both modes: passed into SlaveModule on a slave and installed directly on a master,
     * so cache registration exists either way.
     */
    @Inject
    CacheRegistrationModule cacheRegistrator;

    /**
     * Its replication mode picks the branch in configure, and getSyncEnv reads it again to pick
     * the servlet module.
     */
    @Inject
    ConfigurationModuleHelper configurationHelper;

    @Override
    protected void configure() {
        // The early return is what keeps a slave free of every binding that follows; anything a
        // slave also needs must go above it.
        // TeamForge login, which TeamForgeAuthWebModule's GitWeb SSO servlet takes in every mode.
        bindDynamicSet(AuthBackend.class, TeamForgeAuthBackend.class);
        // Sits above the mode check, so a slave gets this provider binding too.
        bind(UserSshKeyGetter.class).toProvider(UserSshKeyGetterProviderProvider.class);
        if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
            // The replica's module brings ConfigurationModule in through TeamForgeApiModule.
            install(new SlaveModule(cacheRegistrator));
            return;
        }
        // Eager, so the cache is built while the injector is created rather than on first lookup,
        // and only on a master.
        bind(RepoNameCache.class).asEagerSingleton();

        install(new NotificationStatsModule());
        install(new TeamForgeMetaModule());
        install(new DashboardsMetaModule());
        install(new TeamForgeApiModule());

        install(new HttpdServerModule());
        // AuditLog is registered here as a lifecycle listener and again below as an AuditListener,
        // so the same class fills two roles.
        install(new LifecycleModule() {
            @Override
            protected void configure() {
                listener().to(DroppingSchedulerNotifierLifecycle.class);
                listener().to(AuditLog.class);
            }
        });
        install(new RestModule());
        install(new MetaModule());
        install(cacheRegistrator);
        install(replicationModule);
        install(new PeriodicSchedulersModule());
        install(new WebhooksModule());
        bind(RepositoryDataProvider.class).to(RepositoryDataMetaConfigProvider.class);
        bind(UserGroupsRolesProvider.class).toProvider(UserGroupsRolesProviderProvider.class);
        bind(TeamForgeGroupMembershipProvider.class).toProvider(TeamForgeGroupMembershipProviderProvider.class);
        bind(UserGroupMappingCacheModifier.class).toProvider(UserGroupMappingCacheModifierProvider.class);
        // DynamicItem holds a single avatar implementation, unlike the dynamic sets below, which
        // can hold many.
        DynamicItem.bind(binder(), AvatarProvider.class).toProvider(TeamForgeAvatarProviderProvider.class);
        bind(TeamForgeCodeBrowserPathProvider.class).toProvider(TeamForgeCodeBrowserPathProviderProvider.class);

        // One shared factory, built with a 10 second expire-after-write setting; every injection
        // point qualified with UserCreationSynchronizerCache receives this same instance.
        SynchronizersFactory synchFactory = new SynchronizersFactory.Builder().setExpireAfterWrite(10, TimeUnit.SECONDS)
                .build();

        bind(SynchronizersFactory.class)
                .annotatedWith(UserCreationSynchronizerCache.class)
                .toInstance(synchFactory);

        // Each factory call registers a factory type through the inherited factory method, so the
        // matching objects can be created with arguments supplied at run time.
        factory(ParentRepositoryConfiguratorExecutor.ParentRepositoryConfigurationExecutor.Factory.class);
        factory(RoleClusterToAccessSectionsConverter.Factory.class);
        factory(TeamForgeGroupDescriptionBasic.Factory.class);
        factory(TeamUsernameToAccountConverter.Factory.class);
        factory(RepositoryDataMetaConfig.Factory.class);
        // A TypeLiteral keeps the type argument; without it both DroppingExecutor.Factory
        // parameterizations would erase to one raw key and could not be told apart.
        factory(new TypeLiteral<DroppingExecutor.Factory<TeamForgeDestinationConfiguration>>() {
        });
        factory(new TypeLiteral<DroppingExecutor.Factory<ParentRepositoryConfiguratorExecutor.ParentRepositoryConfigurationParams>>() {
        });
        factory(IntegrationUserPerformCreateGroup.Factory.class);

        bindDynamicSet(RealmBackend.class, TeamForgeRealm.class);
        bindDynamicSet(GroupBackend.class, TeamForgeGroupBackend.class);
        bindDynamicSet(ReviewersGroupBackend.class, TeamForgeReviewersGroupBackend.class);
        // TeamForgeReviewersGroupBackend is added to two sets, serving both as a reviewers backend
        // and as a group-members lookup.
        bindDynamicSet(GroupMembersRetrieval.class, TeamForgeReviewersGroupBackend.class);

        // Ref updates, commit validation, ref-operation validation, auditing, the top menu and
        // outgoing mail each get a TeamForge handler through these sets.
        bindDynamicSet(GitReferenceUpdatedListener.class, TeamForgeGerritMappingsUpdater.class);
        bindDynamicSet(CommitValidationListener.class, GerritCommitValidationListener.class);
        bindDynamicSet(RefOperationValidationListener.class, TeamForgeMetaProtector.class);
        bindDynamicSet(AuditListener.class, AuditLog.class);
        bindDynamicSet(TopMenu.class, SyncTopMenu.class);
        bindDynamicSet(OutgoingEmailValidationListener.class, GerritOutgoingEmailValidationListener.class);

        // Only the master path binds this service, so on a slave FullSyncService resolves only if
        // SlaveModule binds it.
        bind(FullSyncService.class).to(MasterFullSyncService.class);
        bind(TeamForgeGerritMappingProvider.class).in(Singleton.class);
    }

    /**
     * Singleton, so the child injector and its servlet modules are built once; the child sees
     * every binding of the plugin injector it is created from.
     */
    @Provides
    @Singleton
    WebEnv getSyncEnv(Injector injector, PluginGuiceEnvironment env,
                      ConfigurationModuleHelper configurationHelper) {

        List<Module> modules = new ArrayList<>();
        // A replica's sync server serves only the replica's own endpoint.
        modules.add(ReplicationMode.SLAVE == configurationHelper.getReplicationMode()
                ? new SlaveServletModule() : new SyncServletModule(configurationHelper));
        // Gerrit's own HTTP module is added beside the sync servlets, so both share the child
        // injector.
        modules.add(WebEnv.getGerritHttpModule(env));

        Injector webInjector = injector.createChildInjector(modules);
        return new WebEnv(webInjector);
    }

    @Provides
    @Singleton
    @GerritSitePath
    String getGerritSitePath(SitePaths sitePaths) {
        // Converts the site Path to an absolute filesystem string for code that asks for the
        // GerritSitePath qualifier.
        return sitePaths.site_path.toFile().getAbsolutePath();
    }
}
