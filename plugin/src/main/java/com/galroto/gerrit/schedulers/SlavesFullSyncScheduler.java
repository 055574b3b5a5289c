/*
 * Singleton scheduler for full sync of slaves: it passes the SlavesFullRefreshRun-qualified
 * notifier, the name "SlavesFullSync" and SlavesFullSyncService to DroppingScheduler, and adds an
 * enqueue that takes no argument.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SlavesFullRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.SlavesFullSyncService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SlavesFullSyncScheduler extends DroppingScheduler {
  @Inject
  SlavesFullSyncScheduler(@SlavesFullRefreshRun DroppingSchedulerNotifier notifier,
      SlavesFullSyncService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "SlavesFullSync", service, synchronizersFactory);
  }

  /**
   * Lets callers enqueue without a parameter; an empty string is passed to the inherited enqueue
   * in its place.
   */
  public void enqueue() {
    super.enqueue("");
  }
}
