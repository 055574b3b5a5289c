/*
 * Binds the shared counters to the @SshKeysRefreshRun notifier, so SSH key refreshes are counted
 * on their own.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.google.inject.Inject;

public class SshKeysRefreshStats extends AbstractRefreshStats {

    @Inject
    SshKeysRefreshStats(@SshKeysRefreshRun DroppingSchedulerNotifier notifier) {
        super(notifier);
    }
}
