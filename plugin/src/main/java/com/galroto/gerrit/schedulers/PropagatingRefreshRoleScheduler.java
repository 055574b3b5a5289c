/*
 * A role-refresh scheduler that queues each role key locally and then hands the same key to
 * RefreshRequestPropagator.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.replication.RefreshRequestPropagator;
import com.galroto.gerrit.services.RefreshRoleSerivce;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class PropagatingRefreshRoleScheduler extends RefreshRoleScheduler {
  private final RefreshRequestPropagator refreshRequestPropagator;

  @Inject
  PropagatingRefreshRoleScheduler(RefreshRoleSerivce service,
      @RoleRefreshRun DroppingSchedulerNotifier notifier,
      SynchronizersFactory synchronizersFactory,
      RefreshRequestPropagator refreshRequestPropagator) {
    super(notifier, service, synchronizersFactory);
    this.refreshRequestPropagator = refreshRequestPropagator;
  }

  @Override
  public void enqueue(String key) {
    // The local enqueue runs first, so if it throws the key is not propagated. The key is passed
    // on unchanged.
    super.enqueue(key);
    refreshRequestPropagator.propagateRoleRefresh(key);
  }
}
