/*
 * Singleton scheduler for user refreshes that adds no logic of its own: it hands the
 * UserRefreshRun-qualified notifier, the name "RefreshUser", the RefreshUserService factory and
 * the synchronizers factory to DroppingScheduler.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.galroto.gerrit.services.RefreshUserService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshUserScheduler extends DroppingScheduler {
  @Inject
  protected RefreshUserScheduler(@UserRefreshRun DroppingSchedulerNotifier notifier,
      RefreshUserService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshUser", service, synchronizersFactory);
  }

}
