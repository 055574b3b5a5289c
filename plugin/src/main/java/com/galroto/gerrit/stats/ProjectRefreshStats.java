/*
 * Gives project refresh work its own counters by binding the inherited logic to the notifier
 * qualified with @ProjectRefreshRun.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.google.inject.Inject;

public class ProjectRefreshStats extends AbstractRefreshStats {

    @Inject
    ProjectRefreshStats(@ProjectRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
