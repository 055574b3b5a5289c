/*
 * Drives periodic removal of de-replicated projects by running the refresh forcer on the shared
 * scheduled executor. It is started and stopped with the sync server's lifecycle as one of the
 * PeriodicScheduler set.
 */
package com.galroto.gerrit.replication.slave.schedulers;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.FullSyncTimeOut;
import com.galroto.gerrit.replication.slave.SlaveProjectsRefreshForcer;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically asks the replica's sync server to remove access to the projects TeamForge no longer
 * replicates to this replica.
 */
@Singleton
public class ProjectsRemovePeriodicScheduler implements PeriodicScheduler {
  private static final Logger LOG = LoggerFactory.getLogger(ProjectsRemovePeriodicScheduler.class);

  private final ScheduledExecutorService scheduler;
  private final SlaveProjectsRefreshForcer forcer;
  private final long refreshTimeout;

  @Inject
  ProjectsRemovePeriodicScheduler(ScheduledExecutorService scheduler,
      SlaveProjectsRefreshForcer forcer,
      @FullSyncTimeOut long refreshTimeout) {
    this.scheduler = scheduler;
    this.forcer = forcer;
    this.refreshTimeout = refreshTimeout;
  }

  @Override
  public void start() {
    LOG.info("Starting");
    // The first run comes 3 units after start. Each next run starts refreshTimeout units after the
    // previous one ends, so runs never overlap. If a run throws, ScheduledExecutorService cancels
    // all later runs.
    scheduler.scheduleWithFixedDelay(forcer, 3L, refreshTimeout, Constants.DEFAULT_TIME_UNIT);
  }

  @Override
  public void shutdown() {
    LOG.info("Shutting down");
    // Shuts down the whole injected executor. In replica mode this is the shared pool, so a
    // pending delayed registration stops as well.
    scheduler.shutdown();
  }
}
