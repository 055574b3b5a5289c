/*
 * Guice wiring for replica mode. It pulls in the TeamForge API, meta and cache modules, and binds
 * the replica group backend, lifecycle listener, periodic schedulers, refresh forcer and HTTP sync
 * server. It also binds the listener for replicated config ref updates. The host's ref and
 * capability controller factories are redirected to replica implementations. One two-thread
 * scheduled executor is provided as a singleton, and every class in this injector that asks for a
 * ScheduledExecutorService shares it.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.TeamForgeApiModule;
import com.galroto.gerrit.TeamForgeGroupDescriptionBasic;
import com.galroto.gerrit.caches.CacheRegistrationModule;
import com.galroto.gerrit.httpd.HttpdServerModule;
import com.galroto.gerrit.converters.TeamUsernameToAccountConverter;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.providers.RepositoryDataMetaConfig;
import com.galroto.gerrit.providers.RepositoryDataMetaConfigProvider;
import com.galroto.gerrit.providers.RepositoryDataProvider;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProvider;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProviderProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProviderProvider;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.account.DefaultUserCapabilityController;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.UserCapabilityController;
import com.google.gerrit.server.account.UserCapabilityControllerFactory;
import com.google.gerrit.server.project.DefaultRefController;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Root module of replica (slave) mode, installed by TeamForgeSyncModule: the TeamForge settings
 * and clients, the group backend of the replica, its start-up
 * bootstrap, the periodic and on-demand removal of de-replicated projects (sync server on
 * /api/refresh/projects) and the group restore on replicated refs/meta/config updates.
 */
public class SlaveModule extends DynamicSetModule {
  /**
   * Threads for the projects removal scheduler and the delayed registration.
   */
  private static final int NO_OF_SCHEDULERS = 2;

  /**
   * Injected already built, so the caller decides which caches are registered. It is installed as
   * is below.
   */
  private final CacheRegistrationModule cacheRegistrator;

  @Inject
  public SlaveModule(CacheRegistrationModule cacheRegistrator) {
    this.cacheRegistrator = cacheRegistrator;
  }

  @Override
  protected void configure() {
    install(new TeamForgeApiModule());
    install(new TeamForgeMetaModule());
    install(cacheRegistrator);
    // What the caches' loaders take, bound as the master binds them.
    bind(RepositoryDataProvider.class).to(RepositoryDataMetaConfigProvider.class);
    // Assisted factories for the meta config and the username converter that the cache loaders
    // use.
    factory(RepositoryDataMetaConfig.Factory.class);
    factory(TeamUsernameToAccountConverter.Factory.class);

    // Group backend of the replica: replication user plus TeamForge memberships.
    factory(TeamForgeGroupDescriptionBasic.Factory.class);
    // Both providers are bound through provider classes, so their instances are built by those
    // classes.
    bind(UserGroupsRolesProvider.class).toProvider(UserGroupsRolesProviderProvider.class);
    bind(TeamForgeGroupMembershipProvider.class).toProvider(TeamForgeGroupMembershipProviderProvider.class);
    // Adds the replica group backend to Gerrit's DynamicSet of group backends.
    bindDynamicSet(GroupBackend.class, TeamForgeSlaveGroupBackend.class);

    install(new LifecycleModule() {
      @Override
      protected void configure() {
        // SlaveLifecycleListener is started and stopped with the plugin's lifecycle.
        listener().to(SlaveLifecycleListener.class);
      }
    });

    // The sync server's lifecycle also starts and stops the periodic schedulers.
    DynamicSet.setOf(binder(), PeriodicScheduler.class);
    install(new SlavePeriodicSchedulersModule());
    install(new SlaveProjectsRefreshForcer.Module());
    install(new HttpdServerModule());

    // Adds the listener to the DynamicSet of Gerrit event listeners, through which the
    // refs/meta/config updates arrive.
    bindDynamicSet(EventListener.class, ConfigRefUpdatedListener.class);

    // Extension points of the patched host: read-only refs and narrowed capabilities for
    // non-administrators, and the groups allowed to push to the replica. Stock Gerrit binds its
    // receive-pack groups in its own injector, so the provider is bound here by its class.
    install(new FactoryModuleBuilder()
        .implement(RefController.class, SlaveRefController.class)
        .build(SlaveRefController.Factory.class));
    // The default factory stays bound next to the replica one, while RefControllerFactory, the
    // type the host asks for, points at the replica factory.
    factory(DefaultRefController.Factory.class);
    bind(RefControllerFactory.class).to(SlaveRefController.Factory.class);
    install(new FactoryModuleBuilder()
        .implement(UserCapabilityController.class, SlaveUserCapabilityController.class)
        .build(SlaveUserCapabilityController.Factory.class));
    factory(DefaultUserCapabilityController.Factory.class);
    // Same pattern as the ref controller: the default factory is bound and the interface points at
    // the replica factory.
    bind(UserCapabilityControllerFactory.class).to(SlaveUserCapabilityController.Factory.class);
    bind(SlaveReceivePackGroupsProvider.class);
  }

  @Provides
  @Singleton
  ScheduledExecutorService getScheduledExecutorService() {
    // Two threads let a long projects removal run and the delayed registration run without waiting
    // on each other.
    return Executors.newScheduledThreadPool(NO_OF_SCHEDULERS);
  }
}
