/*
 * An SSH-key refresh scheduler that queues each username locally and then asks
 * RefreshRequestPropagator to propagate the same key refresh.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.replication.RefreshRequestPropagator;
import com.galroto.gerrit.services.SshKeysService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class PropagatingSshKeysScheduler extends SshKeysScheduler {
  private final RefreshRequestPropagator refreshRequestPropagator;

  @Inject
  PropagatingSshKeysScheduler(SshKeysService service,
      @SshKeysRefreshRun DroppingSchedulerNotifier notifier,
      SynchronizersFactory synchronizersFactory,
      RefreshRequestPropagator refreshRequestPropagator) {
    super(notifier, service, synchronizersFactory);
    this.refreshRequestPropagator = refreshRequestPropagator;
  }

  @Override
  public void enqueue(String username) {
    // The local enqueue comes first; if it throws, propagateUserSshKeysRefresh is skipped and only
    // the exception reaches the caller.
    super.enqueue(username);
    refreshRequestPropagator.propagateUserSshKeysRefresh(username);
  }
}
