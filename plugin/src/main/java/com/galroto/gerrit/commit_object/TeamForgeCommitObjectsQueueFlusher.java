/*
 * Runs flushes of the persistent commit queue on a background thread pool tied to the Gerrit
 * plugin lifecycle. Calls to flush before start() are buffered in earlyBirdsRequests. start()
 * creates the pool, sets started and replays the buffer, and stop() shuts the pool down. Each
 * flush drains the queue and calls the supplied CommitCreator for each spec in order. When a
 * creation reports that the remote side is down, the unprocessed tail goes back into the queue.
 */
package com.galroto.gerrit.commit_object;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeCommitObjectsQueueFlusher implements LifecycleListener {
    
    public static class Module extends LifecycleModule {
        @Override
        protected void configure() {
            listener().to(TeamForgeCommitObjectsQueueFlusher.class);
        }
    }
    
    /**
     * Results that stop a flush run and send the remaining specs back to the queue.
     */
    public static final Set<TeamForgeCommitObjectHandler.OperationResult> ADD_TO_QUEUE =
            EnumSet.of(TeamForgeCommitObjectHandler.OperationResult.TF_DOWN, TeamForgeCommitObjectHandler.OperationResult.IGNORE_TF_DOWN);
    
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeCommitObjectsQueueFlusher.class);
    /**
     * Read by flush and written by start and stop; false means requests are buffered instead of
     * executed.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private ExecutorService queueFlushers;
    /**
     * Unbounded queue, so put() here does not block waiting for space.
     */
    private final BlockingQueue<FlushRequest> earlyBirdsRequests = new LinkedBlockingQueue<>();
    
    @Inject
    TeamForgeCommitObjectsQueueFlusher() {
    }
    
    public void flush(final TeamForgeCommitObjectsCachedQueue queue, final CommitCreator creator) {
        // Before start() no pool exists yet, so the request is stored and replayed later by
        // start().
        if (!started.get()) {
            try {
                earlyBirdsRequests.put(new FlushRequest(queue, creator));
            } catch (InterruptedException e) {
                LOG.warn("This should never happend :)", e);
            }
            return;
        }
        queueFlushers.execute(queue.new QueueFlusher() {
            @Override
            protected void flushQueue(ImmutableList<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitsToUpdate) {
                // An empty snapshot means there is nothing to create, so the run ends without
                // calling the creator.
                if (commitsToUpdate.isEmpty()) {
                    return;
                }
                // on the first failed creation the remaining commits go back to the queue
                for (UnmodifiableIterator<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitSpecIt = commitsToUpdate.iterator(); commitSpecIt.hasNext();) {
                    // Lists.newArrayList copies what the iterator has left, which excludes the
                    // spec just tried. With specs A, B and C where B returns TF_DOWN, only C is
                    // re-added.
                    if (ADD_TO_QUEUE.contains(creator.createCommit(commitSpecIt.next()).result)) {
                        queue.addToCache(Lists.newArrayList(commitSpecIt));
                        break;
                    }
                }
            }
        });
    }
    
    @Override
    public void start() {
        // The pool must exist before started is set, otherwise a concurrent flush could reach
        // execute on a null field.
        queueFlushers = Executors.newCachedThreadPool();
        started.set(true);
        try {
            // Each buffered request goes back through flush, which now sees started as true and
            // submits it to the pool.
            while (!earlyBirdsRequests.isEmpty()) {
                FlushRequest request = earlyBirdsRequests.take();
                flush(request.queue, request.creator);
            }
        } catch (InterruptedException e) {
            LOG.warn("This should never happen too :)", e);
        }
    }

    @Override
    public void stop() {
        if (!started.get()) {
            return;
        }
        try {
            // shutdownNow interrupts running flushes; waiting up to 15 minutes gives them time to
            // return before started is reset.
            queueFlushers.shutdownNow();
            if (!queueFlushers.awaitTermination(15, TimeUnit.MINUTES)) {
                LOG.info("Timeout waiting for TF CO creations to be finished");
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted waiting for TF CO creations to be finished");
        } finally {
            // Reset even after interruption or timeout, so later flush calls are buffered again
            // until the next start().
            started.set(false);
        }
    }
    
    /**
     * Performs one creation; the result field of its response decides whether the flush run
     * continues.
     */
    public static interface CommitCreator {
        TeamForgeCommitObjectHandler.OperationResponse createCommit(TeamForgeCommitObjectHandler.UpdateCommitSpecification commitSpec);
    }
    
    /**
     * Holds a flush call's arguments while the listener is not started.
     */
    private static class FlushRequest {
        
        public final TeamForgeCommitObjectsCachedQueue queue;
        public final CommitCreator creator;
        
        FlushRequest(TeamForgeCommitObjectsCachedQueue queue, CommitCreator creator) {
            this.queue = queue;
            this.creator = creator;
        }
    }
}
