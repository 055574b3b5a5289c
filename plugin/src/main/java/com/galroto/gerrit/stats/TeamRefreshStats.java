/*
 * Refresh statistics for the team run; Guice injects the DroppingSchedulerNotifier qualified with
 * TeamRefreshRun and passes it to AbstractRefreshStats.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.TeamRefreshRun;
import com.google.inject.Inject;

public class TeamRefreshStats extends AbstractRefreshStats {

    @Inject
    TeamRefreshStats(@TeamRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
