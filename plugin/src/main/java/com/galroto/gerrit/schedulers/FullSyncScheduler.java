/*
 * A DroppingScheduler for full syncs, registered under the name FullSync with the FullSyncService.
 * enqueue takes no key and submits the empty string, so every request uses the same key.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.FullSyncService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class FullSyncScheduler extends DroppingScheduler {

  @Inject
  FullSyncScheduler(@FullSyncRun DroppingSchedulerNotifier notifier,
      FullSyncService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "FullSync", service, synchronizersFactory);
  }

  public void enqueue() {
    super.enqueue("");
  }

}
