/*
 * Counts role refresh requests by registering the inherited listener on the notifier Guice
 * supplies under @RoleRefreshRun.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.google.inject.Inject;

public class RoleRefreshStats extends AbstractRefreshStats {

    @Inject
    RoleRefreshStats(@RoleRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
