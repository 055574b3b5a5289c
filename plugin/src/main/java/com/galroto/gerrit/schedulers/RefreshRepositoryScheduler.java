/*
 * A DroppingScheduler named RefreshRepository. It pairs RefreshRepositorySerivce with the notifier
 * bound under RepoRefreshRun and adds no behaviour of its own.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RepoRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.RefreshRepositorySerivce;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshRepositoryScheduler extends DroppingScheduler {

  @Inject
  RefreshRepositoryScheduler(
      @RepoRefreshRun DroppingSchedulerNotifier notifier,
      RefreshRepositorySerivce service,
      SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshRepository", service, synchronizersFactory);
  }
}
