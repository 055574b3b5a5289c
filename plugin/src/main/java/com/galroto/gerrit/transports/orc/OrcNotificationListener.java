/*
 * Passes Gerrit events to a review events worker through an unbounded queue. onEvent wraps each
 * event and enqueues it, start launches the worker thread over that queue, and stop enqueues a
 * terminate marker.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.server.events.Event;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues Gerrit events for the review events worker, which runs on a thread of its own from
 * start to stop.
 */
@Singleton
class OrcNotificationListener implements LifecycleEventListener {
    /**
     * One queue shared by this listener and every worker it starts.
     */
    private final LinkedBlockingQueue<OrcReviewEventsWorker.ReviewEvent> queue =
            new LinkedBlockingQueue<>();
    private final OrcReviewEventsWorker.Factory workerFactory;

    @Inject
    OrcNotificationListener(OrcReviewEventsWorker.Factory workerFactory) {
        this.workerFactory = workerFactory;
    }

    @Override
    public void onEvent(Event event) {
        // offer on an unbounded LinkedBlockingQueue neither blocks nor fails, so the caller never
        // waits on the worker.
        queue.offer(new OrcReviewEventsWorker.ReviewEvent(event));
    }

    @Override
    public void start() {
        // Each start makes a new thread over the same queue, so calling start twice runs two
        // workers.
        Thread worker = new Thread(workerFactory.create(queue),
                "TeamForge-Notification Orchestrate review events");
        // A daemon thread, so a worker that is still running does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void stop() {
        // The marker sits behind earlier events in FIFO order, and stop returns without waiting
        // for the worker.
        queue.offer(OrcReviewEventsWorker.TERMINATE_EVENT);
    }
}
