/*
 * Deduplicates service start requests by parameter string. enqueue reports the request, then
 * records the parameter in a synchronized pending set and starts a service only when the parameter
 * was not already there. A request that arrives while the same parameter is still pending is
 * reported as dropped instead of starting a second service. startService takes a per-parameter
 * lock from the synchronizers factory, removes the parameter from pending, and has the factory
 * create a SyncService that it starts with startAsync, with processing and task notifications
 * around those steps. Every state change goes to the notifier, and all except REQUESTED are also
 * written to debug logging.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a new service when a request is enqueued; a request whose parameter is already pending is dropped
 */
public class DroppingScheduler {
    private static final Logger log = LoggerFactory.getLogger(DroppingScheduler.class);

    private final String serviceName;
    private final ServiceFactory serviceFactory;
    private final SynchronizersFactory synchronizers;
    private final DroppingSchedulerNotifier notifier;
    /**
     * Holds parameters that were accepted but whose service has not yet been created. The
     * synchronized wrapper makes concurrent add and remove calls see one membership, and the
     * boolean result of add is the duplicate check.
     */
    private final Set<String> pending = Collections.synchronizedSet(Sets.<String>newHashSet());

    public DroppingScheduler(DroppingSchedulerNotifier notifier,
            String name,
            ServiceFactory serviceFactory,
            SynchronizersFactory synchronizers) {
        this.notifier = notifier;
        this.serviceName = name;
        this.serviceFactory = serviceFactory;
        this.synchronizers = synchronizers;
    }

    /**
     * Tries to enqueue a request
     * @param param request parameter
     */
    public void enqueue(String param) {
        notifyRequestArrived(param);
        if (addToPending(param)) {
            startService(param);
        }
    }

    /**
     * True while any accepted parameter still waits for startService to remove it.
     */
    public boolean anyPending() {
        return !pending.isEmpty();
    }

    private boolean addToPending(String param) {
        // add returns false for a parameter already present, so the later of two overlapping
        // requests for one parameter is dropped.
        if (pending.add(param)) {
            notifyScheduled(param);
            return true;
        } else {
            notifyDropped(param);
            return false;
        }
    }

    private void startService(String param) {
        Object sync = synchronizers.get(param);
        // Threads that get the same lock object from the factory run this block one at a time.
        synchronized (sync) {
            notifyProcessingStarted(param);
            notifyTaskStarted(param);
            // The parameter is removed before the service is created, so a request for it arriving
            // from here on is scheduled again rather than dropped.
            pending.remove(param);
            SyncService service = serviceFactory.create(param);
            service.startAsync();
            // The finished notifications follow the return of startAsync directly, not anything
            // the service itself reports.
            notifyTaskFinished(param);
            notifyProcessingFinished(param);
        }
    }

    private void logStatus(String prefix, String param) {
        // A null or empty parameter leaves out the parameter clause: "Task finished svc" versus
        // "Task finished svc with parameter 'p'".
        if (Strings.isNullOrEmpty(param)) {
            log.debug("{} {}", prefix, serviceName);
        } else {
            log.debug("{} {} with parameter '{}'", prefix, serviceName, param);
        }
    }
    private void notifyRequestArrived(String param) {
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.REQUESTED);
    }

    private void notifyProcessingStarted(String param) {
        logStatus("Starting processing", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.PROCESSING_STARTED);
    }

    private void notifyProcessingFinished(String param) {
        logStatus("Finished processing", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.PROCESSING_FINISHED);
    }

    private void notifyScheduled(String param) {
        logStatus("Add to pending list", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.SCHEDULED);
    }

    private void notifyDropped(String param) {
        logStatus("Already queued", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.DROPPED);
    }

    private void notifyTaskStarted(final String param) {
        logStatus("Starting task", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.TASK_STARTED);
    }

    private void notifyTaskFinished(final String param) {
        logStatus("Task finished", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.TASK_FINISHED);
    }

    public interface ServiceFactory {
        SyncService create(String param);
    }
}
