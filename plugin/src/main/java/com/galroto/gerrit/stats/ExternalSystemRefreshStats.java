/*
 * Refresh statistics for the external-system run, created by Guice with the
 * DroppingSchedulerNotifier bound under the ExternalSystemRefreshRun qualifier and handed to
 * AbstractRefreshStats.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ExternalSystemRefreshRun;
import com.google.inject.Inject;

public class ExternalSystemRefreshStats extends AbstractRefreshStats {

    @Inject
    ExternalSystemRefreshStats(@ExternalSystemRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
