/*
 * A DroppingScheduler named RefreshSlave. It runs RefreshSlaveService with the notifier bound
 * under the SlaveRefreshRun qualifier.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SlaveRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.replication.RefreshSlaveService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshSlaveScheduler extends DroppingScheduler {

  @Inject
  RefreshSlaveScheduler(@SlaveRefreshRun DroppingSchedulerNotifier notifier,
      RefreshSlaveService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshSlave", service, synchronizersFactory);
  }
}
