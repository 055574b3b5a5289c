/*
 * Runs as a long-lived worker that takes revision update callbacks off a shared blocking queue one
 * at a time and builds a commit specification for each through a per-callback creator, bounded by
 * a timeout in seconds. Each creator runs on a single-thread executor wrapped by a Guava
 * SimpleTimeLimiter, so at most one commit is processed at a time. The loop stops when a callback
 * carrying TERMINATE_EVENT is taken, or when waiting on the queue is interrupted. In both cases
 * the executor is shut down. A callback is acknowledged with processed() after success, timeout or
 * failure, but not after an interruption.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.CommitProcessingTimeout;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes revision update events from a queue and processes each of them with a
 * {@link CommitObjectSpecificationCreator} under a time limit.
 */
public class TeamForgeCommitObjectAsyncCreator implements Runnable {

    /**
     * Sentinel that stops the worker: any queued callback whose event equals this instance ends
     * the loop instead of being processed.
     */
    public static final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent
            TERMINATE_EVENT = new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(null);
    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForgeCommitObjectAsyncCreator.class);
    /**
     * Factory that creates a specification creator for a queued update
     */
    private final CommitObjectSpecificationCreator.Factory specificationFactory;

    /**
     * Queue of revision updates
     */
    private final LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> updates;
    /**
     * Value of timeout for commit processing (in seconds)
     */
    private final Long processingTimeOut;

    @Inject
    TeamForgeCommitObjectAsyncCreator(CommitObjectSpecificationCreator.Factory specificationFactory,
            @CommitProcessingTimeout Long processingTimeOut,
            @Assisted LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> updates) {
        this.specificationFactory = specificationFactory;
        this.processingTimeOut = processingTimeOut;
        this.updates = updates;
    }

    @Override
    public void run() {
        // A single worker thread means timed-out or running creators never overlap with the next
        // one taken from the queue.
        final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadsFactory(
                "TeamForge-CommitObject creation"
        ));
        // The limiter submits each call to the executor thread and blocks the caller until it
        // finishes or the timeout expires.
        final SimpleTimeLimiter limitedProcessor = new SimpleTimeLimiter(executor);
        try {
            boolean processed;
            LOG.debug("TFCO processor was started");
            // take() blocks while the queue is empty, so the loop idles rather than spins until
            // the next callback arrives.
            do {
                processed = processEvent(limitedProcessor, updates.take());
            } while (processed);
            LOG.debug("TFCO processor was finished");
        } catch (InterruptedException e) {
            // Interruption during take() ends the worker quietly; it is logged only at debug
            // level.
            LOG.debug("Exception was thrown while wait for RefUpdateEvent was in progress", e);
        } finally {
            // shutdownNow interrupts a creator still running on the executor thread, so it does
            // not outlive this worker.
            executor.shutdownNow();
        }
    }

    private boolean processEvent(SimpleTimeLimiter limitedProcessor,
            GerritRevUpdatesCacheHandler.Callback callback) {
        // Checked before the factory is used, so the sentinel never reaches a creator and is never
        // marked processed.
        if (TERMINATE_EVENT.equals(callback.event)) {
            LOG.debug("terminated");
            return false;
        }

        boolean processed = true;
        final CommitObjectSpecificationCreator specCreator = specificationFactory.create(callback);
        try {
            // The final true lets the limiter interrupt the creator's thread on timeout. For
            // example, with processingTimeOut 30 a creator still running after 30 seconds is
            // interrupted and UncheckedTimeoutException is thrown here.
            limitedProcessor.callWithTimeout(specCreator, processingTimeOut, TimeUnit.SECONDS,
                    true
            );
        } catch (UncheckedTimeoutException e) {
            LOG.error(
                    "Processing commit: {} in repository: {} timed-out after {}s. Commit was removed from processing queue.",
                    CommitObjectSpecificationCreator.formatCommit(callback),
                    callback.event.project, processingTimeOut
            );
        } catch (InterruptedException e) {
            LOG.error(
                    "Processing commit: {} in repository: {} was interrupted. Commit stays "
                            + "in processing queue.",
                    CommitObjectSpecificationCreator.formatCommit(callback),
                    callback.event.project
            );
            // Only this branch withholds processed(), leaving the callback unacknowledged; the
            // method still returns true, so the loop goes on.
            processed = false;
        } catch (Exception e) {
            LOG.warn(String.format(
                    "Unknown exception was thrown "
                            + "while commit: %s was processed in repository: %s. "
                            + "Commit was removed from processing queue.",
                    CommitObjectSpecificationCreator.formatCommit(callback),
                    callback.event.project
            ), e);
        }

        // Timeouts and unexpected exceptions still reach this call, so those commits are dropped
        // rather than retried.
        if (processed) {
            callback.processed();
        }

        // Only the sentinel returns false; every other outcome keeps the loop running.
        return true;
    }

    /**
     * Factory that creates {@link TeamForgeCommitObjectAsyncCreator} instances
     */
    public interface Factory {
        /**
         * Factory that creates {@link com.galroto.gerrit.commit_object.TeamForgeCommitObjectAsyncCreator}
         *
         * @param queue - a queue of commit to process
         * @return created async creator
         */
        TeamForgeCommitObjectAsyncCreator create(
                LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> queue
        );
    }
}
