/*
 * Triggers a full refresh of every configured replica. Unless the connection is known to be down,
 * it reloads the replica destination configuration and hands each replica to the refresh executor
 * on its own thread.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.replication.ReplicationStatusReporter;
import com.galroto.gerrit.replication.TeamForgeDestinationConfiguration;
import com.galroto.gerrit.replication.TeamForgeDestintationConfigurationCache;
import com.galroto.gerrit.workers.RefreshSlavesRepositoryExecutor;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlavesFullSync extends SyncService {

  public static interface Factory extends SyncService.Factory<SlavesFullSync> {}
  private static final Logger LOG = LoggerFactory.getLogger(SlavesFullSync.class);
  private final ReplicationStatusReporter statusReporter;
  private final RefreshSlavesRepositoryExecutor executor;
  private final TeamForgeDestintationConfigurationCache configCache;

  @Inject
  SlavesFullSync(
      ReplicationStatusReporter statusReporter,
      TeamForgeDestintationConfigurationCache configCache,
      RefreshSlavesRepositoryExecutor refreshSlavesRepositoryExecutor) {
    this.configCache = configCache;
    this.statusReporter = statusReporter;
    this.executor = refreshSlavesRepositoryExecutor;
  }

  @Override
  protected void doRun() {
    Optional<Boolean> online = statusReporter.cleanConnectionStateAndResetNotifications();
    // Only an explicit false skips the sync; an absent state is treated as online.
    if (online.isPresent() && !online.get()) {
      LOG.info("Connection problems, will skip slave synchronization.");
      return;
    }
    configCache.refresh();
    // Copying into a set drops duplicate configurations, so each distinct replica is refreshed
    // once per run.
    Set<TeamForgeDestinationConfiguration> replicas = Sets.newHashSet(configCache.getAll());
    for (final TeamForgeDestinationConfiguration cfg : replicas) {
      // One thread per replica lets replicas refresh in parallel. doRun returns without waiting
      // for these threads, so its finishing does not mean the replicas are synced.
      new Thread(new Runnable() {
        @Override
        public void run() {
          executor.configure(cfg.getReplicaId(), "*refresh-all*");
        }
      }).start();
    }
  }

  @Override
  protected String serviceName() {
    return "SlavesFullSync";
  }
}
