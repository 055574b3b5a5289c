/*
 * A user-group refresh scheduler that forwards each enqueued username to RefreshRequestPropagator
 * after queuing it here.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserGroupRefreshRun;
import com.galroto.gerrit.replication.RefreshRequestPropagator;
import com.galroto.gerrit.services.RefreshUserGroupService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class PropagatingRefreshUserGroupScheduler extends
    RefreshUserGroupScheduler {
  private final RefreshRequestPropagator refreshRequestPropagator;

  @Inject
  PropagatingRefreshUserGroupScheduler(
      @UserGroupRefreshRun DroppingSchedulerNotifier notifier,
      RefreshUserGroupService serviceFactory,
      SynchronizersFactory synchronizersFactory,
      RefreshRequestPropagator refreshRequestPropagator) {
    // Passes its UserGroupRefreshRun notifier and service straight to RefreshUserGroupScheduler,
    // which registers them under the name RefreshUserGroup.
    super(notifier, serviceFactory, synchronizersFactory);
    this.refreshRequestPropagator = refreshRequestPropagator;
  }

  @Override
  public void enqueue(String username) {
    // The local enqueue runs first; if it throws, propagateUserGroupRefresh is not called for that
    // username.
    super.enqueue(username);
    refreshRequestPropagator.propagateUserGroupRefresh(username);
  }

}
