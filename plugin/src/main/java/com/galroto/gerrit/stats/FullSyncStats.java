/*
 * Feeds the shared counters from the notifier Guice injects under the @FullSyncRun qualifier, so
 * full synchronisation activity gets its own stats.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.google.inject.Inject;

public class FullSyncStats extends AbstractRefreshStats {

    @Inject
    FullSyncStats(@FullSyncRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
