/*
 * Sets up the Guice bindings for replication according to the configured replication mode. For
 * anything other than MASTER, it binds only no-op versions of the config ensurer and the
 * repository refresh scheduler, then stops. In MASTER mode, it wires the replication queue as a
 * listener for ref, project and HEAD events and registers change and history listeners. It also
 * binds a lifecycle start/stop hook, SSH and credential plumbing, assisted-inject factories and
 * the propagating schedulers. It provides the known_hosts path, creating that file if it is
 * missing.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.concurrency.DroppingExecutor;
import com.galroto.gerrit.concurrency.SlaveRefreshRun;
import com.galroto.gerrit.concurrency.SlavesFullRefreshRun;
import com.galroto.gerrit.schedulers.AllTeamForgeRepositoriesRefresherScheduler;
import com.galroto.gerrit.schedulers.FullSyncScheduler;
import com.galroto.gerrit.schedulers.PropagatingFullSyncScheduler;
import com.galroto.gerrit.schedulers.PropagatingRefreshRoleScheduler;
import com.galroto.gerrit.schedulers.PropagatingRefreshUserGroupScheduler;
import com.galroto.gerrit.schedulers.PropagatingRefreshUserScheduler;
import com.galroto.gerrit.schedulers.PropagatingSshKeysScheduler;
import com.galroto.gerrit.schedulers.RefreshRoleScheduler;
import com.galroto.gerrit.schedulers.RefreshUserGroupScheduler;
import com.galroto.gerrit.schedulers.RefreshUserScheduler;
import com.galroto.gerrit.schedulers.RepositoryRefreshScheduler;
import com.galroto.gerrit.schedulers.RepositoryRefreshSchedulerNoOp;
import com.galroto.gerrit.schedulers.SshKeysScheduler;
import com.galroto.gerrit.services.SlavesFullSync;
import com.galroto.gerrit.teamforge.CheckingConnectionMonitor;
import com.galroto.gerrit.teamforge.ConnectionMonitor;
import com.galroto.gerrit.workers.RefreshSlavesRepositoryExecutor;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.annotations.Exports;
import com.google.gerrit.extensions.config.CapabilityDefinition;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.events.HeadUpdatedListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.events.NewProjectCreatedListener;
import com.google.gerrit.extensions.events.ProjectDeletedListener;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.internal.UniqueAnnotations;
import com.googlesource.gerrit.plugins.replication.AutoReloadSecureCredentialsFactoryDecorator;
import com.googlesource.gerrit.plugins.replication.CredentialsFactory;
import com.googlesource.gerrit.plugins.replication.GerritSshApi;
import com.googlesource.gerrit.plugins.replication.PushAll;
import com.googlesource.gerrit.plugins.replication.RemoteSiteUser;
import com.googlesource.gerrit.plugins.replication.ReplicationConfig;
import com.googlesource.gerrit.plugins.replication.ReplicationQueue;
import com.googlesource.gerrit.plugins.replication.ReplicationStateListener;
import com.googlesource.gerrit.plugins.replication.ReplicationStateLogger;
import com.googlesource.gerrit.plugins.replication.StartReplicationCapability;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.transport.SshSessionFactory;

public class ReplicationModule extends DynamicSetModule {
  private final ConfigurationModuleHelper config;

  @Inject
  ReplicationModule(ConfigurationModuleHelper config) {
    this.config = config;
  }

  @Override
  protected void configure() {
    // Returning early means none of the later bindings exist outside MASTER mode, so anything that
    // injects them only works on a master.
    if (ReplicationMode.MASTER != config.getReplicationMode()) {
      bind(ReplicationConfigEnsurer.class).to(ReplicationConfigEnsurerNoOp.class);
      bind(RepositoryRefreshScheduler.class).to(RepositoryRefreshSchedulerNoOp.class);
      return;
    }

    // The checking connection monitor is bound only in MASTER mode.
    bind(ConnectionMonitor.class).to(CheckingConnectionMonitor.class);

    bindDroppingSchedulerNotifier(SlaveRefreshRun.class);
    bindDroppingSchedulerNotifier(SlavesFullRefreshRun.class);
    bind(RepositoryRefreshScheduler.class).to(AllTeamForgeRepositoriesRefresherScheduler.class);

    // A singleton, so the same instance receives the lifecycle callbacks bound further down.
    bind(TeamForgeReplicationStartStop.class).in(Scopes.SINGLETON);

    // Because it is a singleton, the one ReplicationQueue instance is shared by all four listener
    // sets below.
    bind(ReplicationQueue.class).in(Scopes.SINGLETON);
    bindDynamicSet(GitReferenceUpdatedListener.class, ReplicationQueue.class);
    bindDynamicSet(NewProjectCreatedListener.class, ReplicationQueue.class);
    bindDynamicSet(ProjectDeletedListener.class, ReplicationQueue.class);
    bindDynamicSet(HeadUpdatedListener.class, ReplicationQueue.class);
    // Two distinct EventListener implementations are added to the same dynamic set, so both
    // receive every event.
    bindDynamicSet(EventListener.class, ReplicationChangeListener.class);
    bindDynamicSet(EventListener.class, HistoryProtectionListener.class);

    // UniqueAnnotations gives this LifecycleListener binding its own key, so it does not clash
    // with other LifecycleListener bindings.
    bind(LifecycleListener.class).annotatedWith(UniqueAnnotations.create()).to(TeamForgeReplicationStartStop.class);
    bind(ReplicationStateListener.class).to(ReplicationStateLogger.class);
    // The credentials factory decorator is a singleton, so all users share one instance.
    bind(CredentialsFactory.class)
        .to(AutoReloadSecureCredentialsFactoryDecorator.class)
        .in(Scopes.SINGLETON);
    // The capability is exported under the name "startReplication".
    bind(CapabilityDefinition.class)
        .annotatedWith(Exports.named("startReplication"))
        .to(StartReplicationCapability.class);

    // Each factory call registers an assisted-inject factory for the given interface.
    factory(PushAll.Factory.class);
    factory(RemoteSiteUser.Factory.class);
    factory(SlavesFullSync.Factory.class);
    factory(TeamForgeDestinationCache.Factory.class);
    factory(TeamForgeDestinationCache.LoaderFactory.class);
    factory(RefreshSlavesRepositoryExecutor.SlavesRepositoryRefresherExecutor.Factory.class);
    factory(TeamForgeDestinationConfiguration.Factory.class);
    // A TypeLiteral is needed because the factory type is generic, and a plain Class literal would
    // lose the Params type argument.
    install(new FactoryModuleBuilder().build(
        new TypeLiteral<DroppingExecutor.Factory<RefreshSlavesRepositoryExecutor.Params>>() {}));

    bind(GerritSshApi.class).to(NotifyingGerritSshApi.class);
    bind(ReplicationConfig.class).to(TeamForgeReplicationConfig.class);
    bind(ReplicationConfigEnsurer.class).to(ReplicationConfigEnsurerImpl.class);
    // Bound to a provider class, so Guice asks that provider for each SshSessionFactory instead of
    // constructing one directly.
    bind(SshSessionFactory.class).toProvider(TeamForgeReplicationSshSessionFactory.class);

    factory(SlaveRefresher.Factory.class);
    factory(TeamForgeDestination.Factory.class);
    factory(TeamForgeDestinationConfiguration.Factory.class);

    // In MASTER mode, these scheduler interfaces are bound to their propagating implementations.
    bind(SshKeysScheduler.class).to(PropagatingSshKeysScheduler.class);
    bind(FullSyncScheduler.class).to(PropagatingFullSyncScheduler.class);
    bind(RefreshUserScheduler.class).to(PropagatingRefreshUserScheduler.class);
    bind(RefreshRoleScheduler.class).to(PropagatingRefreshRoleScheduler.class);
    bind(RefreshUserGroupScheduler.class).to(PropagatingRefreshUserGroupScheduler.class);
  }

  /**
   * @return location of user.home/.ssh/known_hosts, created if it does not exist yet.
   * @throws IOException
   */
  @Provides
  @SshKnownHostsPath
  String getSshKnownHostsPath() throws IOException {
    // The path is built from the JVM's user.home property and not from the site directory.
    final String homeDir = System.getProperty("user.home");
    File knownHostsFile = new File(homeDir, ".ssh/known_hosts");

    // Missing parent directories are created, and the result of mkdirs is ignored.
    knownHostsFile.getParentFile().mkdirs();
    // createNewFile does nothing when the file already exists and throws IOException when it
    // cannot be created.
    knownHostsFile.createNewFile();
    return knownHostsFile.getAbsolutePath();
  }
}
