/*
 * A DroppingScheduler named RefreshProject that runs RefreshProjectService with the notifier bound
 * under ProjectRefreshRun. Its keys and queuing come from DroppingScheduler.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.RefreshProjectService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshProjectScheduler extends DroppingScheduler {

  @Inject
  RefreshProjectScheduler(@ProjectRefreshRun DroppingSchedulerNotifier notifier,
      RefreshProjectService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshProject", service, synchronizersFactory);
  }
}
