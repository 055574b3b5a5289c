/*
 * Connects AbstractRefreshStats to the notifier injected as @RepoRefreshRun, so repository
 * refreshes are counted separately from other queues.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RepoRefreshRun;
import com.google.inject.Inject;

public class RepoRefreshStats extends AbstractRefreshStats {

    @Inject
    RepoRefreshStats(@RepoRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
