/*
 * Collapses repeated requests with equal params into at most one running service and one waiting
 * request. enqueue adds the params to a synchronized pending set and, only when they were not
 * already there, takes the per-params lock from SynchronizersFactory. Under that lock it removes
 * the params from pending and starts a service built by the ExecutorFactory.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DroppingExecutor<T extends DroppingExecutor.Params> {

    private static final Logger LOG = LoggerFactory.getLogger(DroppingExecutor.class);

    private final ExecutorFactory<T> serviceFactory;
    private final SynchronizersFactory synchronizers;
    /**
     * Duplicates are detected through the equals and hashCode of the params.
     */
    private final Set<Params> pending = Collections.synchronizedSet(Sets. <Params> newHashSet());

    @Inject
    DroppingExecutor(final SynchronizersFactory synchronizers,
                     @Assisted final ExecutorFactory<T> serviceFactory) {
        this.synchronizers = synchronizers;
        this.serviceFactory = serviceFactory;
    }

    public void enqueue(T params) {
        // Example with a service that runs on the calling thread: A enqueues p and runs it while
        // holding the lock. B enqueues p, finds pending empty and blocks on the lock. C enqueues p
        // while B waits, add returns false, and C's request is dropped.
        if (pending.add(params)) {
            startService(params);
        }
    }

    private void startService(final T params) {
        // one lock object per params value, so equal requests are started one at a time
        final Object sync = this.synchronizers.get(params);
        synchronized (sync) {
            try {
                // Removed before starting, so a request that arrives while this one runs is kept
                // as the next run instead of being dropped.
                pending.remove(params);
                this.serviceFactory.create(params).startAsync();
            } catch (Exception e) {
                LOG.error("Exception was thrown", e);
            }
        }
    }

    static public interface Params {
    }

    static public interface ExecutorFactory<T> {
        ExecutionService create(T params);
    }

    static public interface Factory<T extends Params> {
        DroppingExecutor<T> create(final ExecutorFactory<T> serviceFactory);
    }
}
