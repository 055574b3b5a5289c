/*
 * Keeps running counters for one scheduler queue, fed by the notifier passed to the constructor.
 * Each notification's state raises or lowers one counter, and the getters expose them as a total
 * and two yes/no flags. Counting and reading both synchronize on the instance, so a getter never
 * sees a PROCESSING_STARTED step half applied.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;

/**
 * Counts what one queue reports through its notifier: requests received, requests waiting to
 * start and requests being processed. Serialized by Gson for the status page, hence the transient
 * notifier.
 */
public abstract class AbstractRefreshStats {
    private final transient DroppingSchedulerNotifier notifier;
    private long requestsNo;
    private int scheduled;
    private int inProgress;

    protected AbstractRefreshStats(DroppingSchedulerNotifier notifier) {
        this.notifier = notifier;
        this.notifier.registerListener(this::count);
    }

    private synchronized void count(DroppingSchedulerNotifier.Notification notification) {
        switch (notification.state) {
            case REQUESTED:
                requestsNo++;
                break;
            case SCHEDULED:
                scheduled++;
                break;
            case PROCESSING_STARTED:
                // Clamped at zero. If a start arrives with no SCHEDULED counted before it,
                // scheduled stays 0 instead of going to -1. At -1, the next SCHEDULED would only
                // bring it back to 0, and isScheduled would miss that request.
                scheduled = Math.max(0, scheduled - 1);
                inProgress++;
                break;
            case PROCESSING_FINISHED:
                inProgress = Math.max(0, inProgress - 1);
                break;
            default:
                break;
        }
    }

    public synchronized long getRequestsNo() {
        return requestsNo;
    }

    public synchronized boolean getProcessingInProgress() {
        return inProgress > 0;
    }

    public synchronized boolean isScheduled() {
        return scheduled > 0;
    }
}
