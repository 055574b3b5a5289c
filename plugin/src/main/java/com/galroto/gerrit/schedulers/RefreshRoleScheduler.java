/*
 * A DroppingScheduler named RefreshRole over RefreshRoleSerivce. Its constructor is protected so
 * that PropagatingRefreshRoleScheduler can extend it.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.RefreshRoleSerivce;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshRoleScheduler extends DroppingScheduler {

  @Inject
  protected RefreshRoleScheduler(
      @RoleRefreshRun DroppingSchedulerNotifier notifier,
      RefreshRoleSerivce service,
      SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshRole", service, synchronizersFactory);
  }
}
