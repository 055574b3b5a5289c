/*
 * Publishes state events for scheduled services to registered listeners on a separate delivery
 * thread. notify timestamps each event and queues it on an unbounded blocking queue. start
 * launches one NotificationDeliverer that takes events in arrival order and signals every
 * listener. stop queues one TERMINATE_QUEUE marker per deliverer, and a deliverer exits when it
 * takes one. Events queued before start wait until a deliverer runs.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DroppingSchedulerNotifier {

    public static class Notification {
        public final String service;
        public final String param;
        public final State  state;
        /**
         * Milliseconds since the epoch, taken when notify queued the event, not when it was
         * delivered.
         */
        public final Long   timestamp;

        public Notification(final String service,
                            final String param,
                            final State state,
                            final Long timestamp) {
            this.service = service;
            this.param = param;
            this.state = state;
            this.timestamp = timestamp;
        }
    }


    public static enum State {
        REQUESTED,
        READY_TO_RUN,
        DROPPED,
        SCHEDULED,
        TASK_STARTED,
        TASK_FINISHED,
        PROCESSING_STARTED,
        PROCESSING_FINISHED,
        TERMINATE_QUEUE,
    }


    public static interface Listener {
        void signal(final Notification notification);
    }


    private static final Logger LOG = LoggerFactory.getLogger(DroppingSchedulerNotifier.class);

    /**
     * Simple name of the constructor's annotation, used only to label log messages.
     */
    private final String                          notificationFor;
    private final LinkedBlockingQueue<Notification> notifications;
    private final Set<Listener>                   listeners;
    private final AtomicBoolean                   started;
    private final LinkedList<Thread>              deliverers;
    private final Object                          lock;


    public DroppingSchedulerNotifier(Class<? extends Annotation> annotation) {
        this.notificationFor = annotation.getSimpleName();
        this.notifications   = new LinkedBlockingQueue<Notification>();
        // The linked set keeps registration order, which is the order listeners are signalled;
        // registering the same listener twice makes registerListener return false.
        this.listeners       = Collections.synchronizedSet(Sets.<Listener>newLinkedHashSet());
        this.started         = new AtomicBoolean(false);
        this.lock            = new Object();
        this.deliverers      = new LinkedList<Thread>();

    }

    public void notify(String serviceName, String param, State state) {
        notifications.offer(new Notification(serviceName, param, state, System.currentTimeMillis()));
    }

    public boolean registerListener(final Listener listener) {
        return listeners.add(listener);
    }

    public boolean deregisterListener(final Listener listener) {
        return listeners.remove(listener);
    }

    public void start() {
        synchronized(lock) {
            // A second start while running does nothing, so each start/stop cycle creates at most
            // one deliverer.
            if(started.get()) return;

            final Thread deliverer = new Thread(new NotificationDeliverer());
            deliverers.add(deliverer);
            deliverer.start();
            started.set(true);
            LOG.debug("Notification deliverer for {} was started.", this.notificationFor);
        }
    }

    public void stop() {
        // one termination marker per running deliverer
        for(int i = 0; i < deliverers.size(); i++) {
            notify("Notifier", "end-of-job", DroppingSchedulerNotifier.State.TERMINATE_QUEUE);
        }

        // Clearing the list and resetting the flag lets a later start launch a fresh deliverer;
        // stop does not wait for the old thread, which first delivers the events queued ahead of
        // its marker.
        synchronized(lock) {
            deliverers.clear();
            started.set(false);
        }
    }

    protected class NotificationDeliverer implements Runnable {

        @Override
        public void run() {
            try {
                while(true) {
                    // take blocks until an event arrives; the loop ends only on a terminate marker
                    // or an interrupt.
                    final boolean delivered = deliverNotification(notifications.take());
                    if(!delivered) break;
                }

                LOG.debug("Notifications deliverer for {} was finished", notificationFor);
            } catch (InterruptedException e) {
                LOG.debug("Exception was thrown while wait for notification for {} was in progress",
                        notificationFor, e);
            }
        }

        private boolean deliverNotification(final Notification notification) {

            // The marker is consumed here and never reaches listeners.
            if(State.TERMINATE_QUEUE.equals(notification.state)) {
                return false;
            }

            // Listeners are signalled from a snapshot array, so adding or removing one during
            // delivery does not disturb this pass.
            for(Listener listener : listeners.toArray(new Listener[0])) {

                listener.signal(notification);
            }

            return true;
        }
    }
}
