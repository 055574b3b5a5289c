/*
 * Caps how many remote calls run at once with a fair semaphore sized by @ParallelRemoteCallLimit.
 * Each acquireSync must be paired with exactly one releaseSync.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Semaphore;

@Singleton
class RemoteAccessSynchronizer {
    private final Semaphore semaphore;

    @Inject
    RemoteAccessSynchronizer(@ParallelRemoteCallLimit int limit) {
        semaphore = new Semaphore(limit, true);
    }

    void acquireSync() {
        // Permits are granted in arrival order, and waiting continues even if the thread is
        // interrupted.
        semaphore.acquireUninterruptibly();
    }

    void releaseSync() {
        semaphore.release();
    }
}
