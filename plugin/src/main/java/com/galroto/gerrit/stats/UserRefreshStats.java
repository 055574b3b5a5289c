/*
 * Tracks user refresh requests through the notifier injected as @UserRefreshRun, with all counting
 * inherited from AbstractRefreshStats.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.google.inject.Inject;

public class UserRefreshStats extends AbstractRefreshStats {

    @Inject
    UserRefreshStats(@UserRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
