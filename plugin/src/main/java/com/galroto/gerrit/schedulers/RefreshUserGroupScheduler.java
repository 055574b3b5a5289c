/*
 * A DroppingScheduler named RefreshUserGroup over RefreshUserGroupService. Its constructor is
 * protected so that PropagatingRefreshUserGroupScheduler can add propagation on top.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserGroupRefreshRun;
import com.galroto.gerrit.services.RefreshUserGroupService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshUserGroupScheduler extends DroppingScheduler {

  @Inject
  protected RefreshUserGroupScheduler(
      @UserGroupRefreshRun DroppingSchedulerNotifier notifier,
      RefreshUserGroupService serviceFactory,
      SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshUserGroup", serviceFactory, synchronizersFactory);
  }
}
