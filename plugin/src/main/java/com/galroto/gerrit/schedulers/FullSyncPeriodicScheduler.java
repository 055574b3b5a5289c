/*
 * Sets up the plugin's background full-sync work. start first runs the one-off setup steps for the
 * integration user, permission revoking, the stream-events capability, site admins and replication
 * permissions. configure then registers the recurring full-sync jobs on the injected executor.
 * scheduleOnce adds one extra run of the same FullSyncForcer, and shutdown stops the executor.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.FullSyncForcer;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.SlavesFullSyncForcer;
import com.galroto.gerrit.annotations.FullSyncTimeOut;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.providers.ReplicationPermissionsEnsurer;
import com.galroto.gerrit.providers.StreamEventsCapabilityEnsurer;
import com.galroto.gerrit.providers.TeamForgeSiteAdminsEnsurer;
import com.galroto.gerrit.workers.RevokePermissions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FullSyncPeriodicScheduler implements PeriodicScheduler {
  private static final Logger LOG = LoggerFactory
      .getLogger(FullSyncPeriodicScheduler.class);
  private final ScheduledExecutorService scheduler;
  private final FullSyncForcer fullSyncForcer;
  private final ReplicationMode replicationMode;
  private final IntegrationUserEnsurer userEnsurer;
  private final RevokePermissions revoker;
  private final ReplicationPermissionsEnsurer replicaPermissionsEnsurer;
  private final StreamEventsCapabilityEnsurer streamEventsEnsurer;
  private final TeamForgeSiteAdminsEnsurer siteAdminsEnsurer;
  private final Provider<SlavesFullSyncForcer> slaveFullSyncForcerProvider;
  private final long fullSyncTimeout;

  @Inject
  FullSyncPeriodicScheduler(ScheduledExecutorService scheduler,
      FullSyncForcer fullSyncForcer, ReplicationMode replicationMode,
      IntegrationUserEnsurer userEnsurer,
      RevokePermissions revoker,
      ReplicationPermissionsEnsurer replicaPermissionsEnsurer,
      StreamEventsCapabilityEnsurer streamEventsEnsurer,
      TeamForgeSiteAdminsEnsurer siteAdminsEnsurer,
      Provider<SlavesFullSyncForcer> slaveFullSyncForcerProvider,
      @FullSyncTimeOut long fullSyncTimeout) {
    this.scheduler = scheduler;
    this.replicationMode = replicationMode;
    this.userEnsurer = userEnsurer;
    this.fullSyncForcer = fullSyncForcer;
    this.revoker = revoker;
    this.streamEventsEnsurer = streamEventsEnsurer;
    this.siteAdminsEnsurer = siteAdminsEnsurer;
    this.fullSyncTimeout = fullSyncTimeout;
    this.slaveFullSyncForcerProvider = slaveFullSyncForcerProvider;
    this.replicaPermissionsEnsurer = replicaPermissionsEnsurer;
  }

  public void scheduleOnce() {
    // Runs once after 3 seconds, separate from the periodic job that configure registers.
    scheduler.schedule(fullSyncForcer, 3L,
        TimeUnit.SECONDS);
  }

  /**
   * The setup steps run on the calling thread in this order, so no periodic job is registered
   * until all of them return. An exception from any step leaves configure uncalled.
   */
  public void start() {
    LOG.info("Starting");
    userEnsurer.run();
    revoker.revoke();
    streamEventsEnsurer.ensure();
    siteAdminsEnsurer.ensure();
    replicaPermissionsEnsurer.ensure();
    configure();
  }

  public void shutdown() {
    LOG.info("Shutting down");
    // Shuts down the injected executor itself, so later schedule calls on it, including
    // scheduleOnce, are rejected.
    scheduler.shutdown();
  }

  private void configure() {
    // every replication mode schedules a full sync forcer
    scheduler.scheduleWithFixedDelay(fullSyncForcer,
        3L,
        fullSyncTimeout, Constants.DEFAULT_TIME_UNIT);
    if (replicationMode == ReplicationMode.MASTER) {
      // when running as master, the master must also make sure
      // the slaves get refreshed at least once in a time frame.
      scheduler.scheduleWithFixedDelay(slaveFullSyncForcerProvider.get(),
          3L,
          fullSyncTimeout, Constants.DEFAULT_TIME_UNIT);
    }
  }
}
