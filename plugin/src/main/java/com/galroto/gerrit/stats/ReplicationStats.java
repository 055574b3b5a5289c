/*
 * Counts replication status requests by handing the @ReplicationStatusRun notifier to the shared
 * counting logic in AbstractRefreshStats.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.annotations.ReplicationStatusRun;
import com.google.inject.Inject;

public class ReplicationStats extends AbstractRefreshStats {

    @Inject
    ReplicationStats(@ReplicationStatusRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
