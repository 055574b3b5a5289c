/*
 * A full-sync scheduler that also tells RefreshRequestPropagator about each request before queuing
 * it locally.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.replication.RefreshRequestPropagator;
import com.galroto.gerrit.services.FullSyncService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class PropagatingFullSyncScheduler extends FullSyncScheduler {
  private final RefreshRequestPropagator refreshRequestPropagator;

  @Inject
  PropagatingFullSyncScheduler(FullSyncService service,
      SynchronizersFactory synchronizersFactory,
      RefreshRequestPropagator refreshRequestPropagator,
      @FullSyncRun DroppingSchedulerNotifier notifier) {
    super(notifier, service, synchronizersFactory);
    this.refreshRequestPropagator = refreshRequestPropagator;
  }

  /**
   * Propagation comes before the local enqueue, the reverse of the order in the other propagating
   * schedulers. If propagateFullSync throws, the local run is skipped.
   */
  public void enqueue() {
    refreshRequestPropagator.propagateFullSync();
    super.enqueue();
  }
}
