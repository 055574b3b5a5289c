/*
 * Queues a refresh of all TeamForge repositories on a DroppingScheduler, either soon or after a
 * longer delay. runInBackground and rescheduleInBackground each put this object on the injected
 * executor once. When the executor runs it, run enqueues a single empty key.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SlaveRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.AllTeamForgeRepositoryService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class AllTeamForgeRepositoriesRefresherScheduler extends
    DroppingScheduler implements RepositoryRefreshScheduler {
  private final ScheduledExecutorService scheduler;

  @Inject
  AllTeamForgeRepositoriesRefresherScheduler(
      ScheduledExecutorService scheduler,
      AllTeamForgeRepositoryService serviceFactory,
      @SlaveRefreshRun DroppingSchedulerNotifier notifier,
      SynchronizersFactory synchronizers) {
    // This scheduler takes its notifier under the same SlaveRefreshRun qualifier that
    // RefreshSlaveScheduler uses.
    super(notifier, "AllTeamForgeRepositoriesRefresher", serviceFactory,
        synchronizers);
    this.scheduler = scheduler;
  }

  public void runInBackground() {
    scheduler.schedule(this, 1, TimeUnit.SECONDS);
  }

  public void rescheduleInBackground() {
    // This is a one-shot call, not a periodic one: each call adds exactly one run 60 seconds
    // later.
    scheduler.schedule(this, 60, TimeUnit.SECONDS);
  }

  @Override
  public void run() {
    // Every run uses the same fixed empty key.
    enqueue("");
  }
}
