/*
 * Runs the handler's queue flush on the injected executor with a fixed delay, from start until
 * shutdown. The first run comes one period after start, and each later run begins five minutes
 * after the previous one ends, so runs never overlap.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the commit objects queued while TeamForge was down, every few minutes.
 */
@Singleton
class FlushCommitObjectsCachePeriodicScheduler implements PeriodicScheduler {
    private static final Logger LOG =
            LoggerFactory.getLogger(FlushCommitObjectsCachePeriodicScheduler.class);
    private static final long PERIOD_MINUTES = 5;

    private final ScheduledExecutorService executor;
    private final TeamForgeCommitObjectHandler handler;
    private ScheduledFuture<?> task;

    @Inject
    FlushCommitObjectsCachePeriodicScheduler(ScheduledExecutorService executor,
            TeamForgeCommitObjectHandler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public void start() {
        task = executor.scheduleWithFixedDelay(() -> {
            // Catching here keeps the schedule alive, because a ScheduledExecutorService does not
            // run a task again once it has thrown.
            try {
                handler.flushQueue();
            } catch (RuntimeException e) {
                LOG.error("Flushing queued commit objects failed", e);
            }
        }, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    @Override
    public void shutdown() {
        // task is null when start was never called, and cancel(false) lets a flush that is already
        // running finish.
        if (task != null) {
            task.cancel(false);
        }
        executor.shutdown();
    }
}
