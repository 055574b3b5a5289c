/*
 * Drains a queue of review events on the worker's own thread and forwards each supported event to
 * a transport. For each event, the worker builds a notification object with the injected factory
 * for that event type, and the configuration chooses a transport for it. Producers share the queue
 * with the worker, because the creator passes it in through the assisted factory. Producers
 * enqueue wrapped events and stop the worker by enqueueing the shared terminate sentinel. Control
 * runs from run, which takes an event and filters sentinel and empty wrappers, to processEvent for
 * type dispatch, and then to notify for delivery.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.google.common.base.Optional;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.ChangeRestoredEvent;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes review events from a shared queue on its own thread. It stops when TERMINATE_EVENT
 * arrives or the thread is interrupted.
 */
class OrcReviewEventsWorker implements Runnable {

    /**
     * Wraps a possibly null event, and the worker skips wrappers holding none.
     */
    static class ReviewEvent {
        /**
         * Absent when the wrapper was built with null; run checks the sentinel by identity before
         * it checks presence.
         */
        final Optional<Event> event;

        ReviewEvent(Event event) {
            // fromNullable accepts null and yields an absent Optional, so building a wrapper from
            // null never throws.
            this.event = Optional.fromNullable(event);
        }
    }

    /**
     * The creator supplies the queue; every other dependency comes from injection.
     */
    interface Factory {
        OrcReviewEventsWorker create(LinkedBlockingQueue<ReviewEvent> queue);
    }

    /**
     * Matched by identity, so another ReviewEvent built with null is skipped, not treated as a
     * stop signal.
     */
    static final ReviewEvent TERMINATE_EVENT = new ReviewEvent(null);

    private static final Logger LOG = LoggerFactory.getLogger(OrcReviewEventsWorker.class);

    /**
     * Asked once per notification for a transport; an absent answer means the notification is not
     * delivered.
     */
    private final OrcNotificationConfig transportProvider;

    private final PatchSetCreatedNotificationEvent.Factory patchsetEventFactory;
    private final ReviewerAddedNotificationEvent.Factory reviewerEventFactory;
    private final CommentAddedNotificationEvent.Factory commentEventFactory;
    private final ChangeAbandonedNotificationEvent.Factory abandonedEventFactory;
    private final ChangeRestoredNotificationEvent.Factory restoredEventFactory;
    private final ChangeMergedNotificationEvent.Factory mergedEventFactory;
    private final DraftPublishedNotificationEvent.Factory publishedEventFactory;

    /**
     * Only taken from here; producers hold the same instance and put into it.
     */
    private final LinkedBlockingQueue<ReviewEvent> queue;

    @Inject
    OrcReviewEventsWorker(OrcNotificationConfig transportProvider,
                          PatchSetCreatedNotificationEvent.Factory patchsetEventFactory,
                          ReviewerAddedNotificationEvent.Factory reviewerEventFactory,
                          CommentAddedNotificationEvent.Factory commentEventFactory,
                          ChangeAbandonedNotificationEvent.Factory abandonedEventFactory,
                          ChangeRestoredNotificationEvent.Factory restoredEventFactory,
                          ChangeMergedNotificationEvent.Factory mergedEventFactory,
                          DraftPublishedNotificationEvent.Factory publishedEventFactory,
                          @Assisted LinkedBlockingQueue<ReviewEvent> queue) {
        this.transportProvider = transportProvider;
        this.patchsetEventFactory = patchsetEventFactory;
        this.reviewerEventFactory = reviewerEventFactory;
        this.commentEventFactory = commentEventFactory;
        this.abandonedEventFactory = abandonedEventFactory;
        this.restoredEventFactory = restoredEventFactory;
        this.mergedEventFactory = mergedEventFactory;
        this.publishedEventFactory = publishedEventFactory;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            // The loop ends only through the sentinel break or an InterruptedException from take.
            while (true) {
                // Blocks until an event is available.
                ReviewEvent event = queue.take();

                // Reference comparison, so only the exact TERMINATE_EVENT instance stops the loop;
                // anything queued after it stays in the queue.
                if (TERMINATE_EVENT == event)
                    break;

                // For example, a new ReviewEvent(null) reaches this check and is skipped without
                // stopping the worker.
                if (!(event.event.isPresent()))
                    continue;

                // A runtime exception from processing is not caught here and ends the loop, and
                // with it the worker.
                try {
                    processEvent(event.event.get());
                } catch (RuntimeException e) {
                    // SLF4J treats the trailing exception beyond the single placeholder as the
                    // throwable to log. After logging, the loop goes back to take the next event.
                    LOG.error("Review event {} was not sent to Orchestrate", event.event.get(), e);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the worker.
            LOG.debug("Exception was thrown while wait for Review events was performed", e);
        } finally {
            // Runs on both the sentinel break and the interrupt path, so the finish message is
            // logged however the loop ends.
            LOG.info("Orc Review events worker was finished");
        }
    }

    /**
     * The first matching type wins, and events of any other type are ignored.
     */
    private void processEvent(Event event) {
        // Each branch casts to the type just checked, builds the notification with the matching
        // factory, notifies and returns, so at most one notification is built per event.
        if (event instanceof PatchSetCreatedEvent) {
            notify(patchsetEventFactory.create((PatchSetCreatedEvent) event));
            return;
        }

        if (event instanceof ReviewerAddedEvent) {
            notify(reviewerEventFactory.create((ReviewerAddedEvent) event));
            return;
        }

        if (event instanceof CommentAddedEvent) {
            notify(commentEventFactory.create((CommentAddedEvent) event));
            return;
        }

        if (event instanceof ChangeAbandonedEvent) {
            notify(abandonedEventFactory.create((ChangeAbandonedEvent) event));
            return;
        }

        if (event instanceof ChangeRestoredEvent) {
            notify(restoredEventFactory.create((ChangeRestoredEvent) event));
            return;
        }

        if (event instanceof ChangeMergedEvent) {
            notify(mergedEventFactory.create((ChangeMergedEvent) event));
            return;
        }

        if (event instanceof DraftPublishedEvent) {
            notify(publishedEventFactory.create((DraftPublishedEvent) event));
            return;
        }
    }

    private void notify(OrcEvent orcEvent) {
        // When no transport is returned for the event, the event is dropped.
        Optional<OrcRabbitMqTransport> transport = transportProvider.get(orcEvent);

        if (transport.isPresent()) {
            // Delivery runs synchronously on this worker thread. A slow transport delays every
            // later event in the queue, and a RuntimeException it throws propagates to run, which
            // logs it.
            transport.get().process(orcEvent);
        }
    }
}
