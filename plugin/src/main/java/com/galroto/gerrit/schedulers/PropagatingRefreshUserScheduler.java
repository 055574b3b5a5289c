/*
 * A user-refresh scheduler that queues each username locally and then passes it to
 * RefreshRequestPropagator, so the refresh request also goes beyond this instance.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.galroto.gerrit.replication.RefreshRequestPropagator;
import com.galroto.gerrit.services.RefreshUserService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class PropagatingRefreshUserScheduler extends RefreshUserScheduler {
  private final RefreshRequestPropagator refreshPropagator;

  @Inject
  protected PropagatingRefreshUserScheduler(
      @UserRefreshRun DroppingSchedulerNotifier notifier,
      RefreshUserService service,
      RefreshRequestPropagator refreshPropagator,
      SynchronizersFactory synchronizersFactory) {
    super(notifier, service, synchronizersFactory);
    this.refreshPropagator = refreshPropagator;
  }

  @Override
  public void enqueue(String username) {
    // The order matters: an exception from the local enqueue means propagateUserRefresh never sees
    // this username.
    super.enqueue(username);
    refreshPropagator.propagateUserRefresh(username);
  }
}
