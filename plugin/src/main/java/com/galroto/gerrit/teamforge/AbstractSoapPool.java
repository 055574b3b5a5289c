/*
 * Caps how many stubs of one service are in use at once with a fair semaphore, and keeps returned
 * stubs in a lock-free queue for reuse. acquire takes a permit, waiting up to the timeout, then
 * reuses an idle stub or asks the provider for a new one. Every successful acquire must be matched
 * by one giveBack, which returns both the stub and its permit.
 */
package com.galroto.gerrit.teamforge;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Hands out at most {@code limit} stubs of service S at a time. A stub is created on demand and
 * kept for reuse once given back.
 */
abstract class AbstractSoapPool<S> {

    /** How long acquire waits for a free stub before the caller is told to retry. */
    private static final long ACQUIRE_TIMEOUT_SECONDS = 30;

    static class PoolAcquireException extends Exception {
        private static final long serialVersionUID = 1L;

        PoolAcquireException(String message) {
            super(message);
        }
    }

    private final ServiceStubProvider<S> provider;
    private final Semaphore available;
    private final ConcurrentLinkedQueue<S> idle = new ConcurrentLinkedQueue<>();

    AbstractSoapPool(ServiceStubProvider<S> provider, int limit) {
        this.provider = provider;
        // A limit of zero or less still admits one caller. Fairness hands freed permits to waiting
        // callers in arrival order.
        this.available = new Semaphore(Math.max(limit, 1), true);
    }

    S acquire() throws PoolAcquireException {
        try {
            if (!available.tryAcquire(ACQUIRE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new PoolAcquireException(String.format(
                        "No %s was free within %d s", getClass().getSimpleName(), ACQUIRE_TIMEOUT_SECONDS));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PoolAcquireException("Interrupted while waiting for " + getClass().getSimpleName());
        }
        S stub = idle.poll();
        if (stub != null) {
            return stub;
        }
        try {
            return provider.get();
        } catch (RuntimeException e) {
            // The permit was taken but no stub goes out, so the permit is returned here. Without
            // this, each failed creation would shrink the pool for good.
            available.release();
            throw new PoolAcquireException("Cannot create SOAP stub: " + e.getMessage());
        }
    }

    void giveBack(S stub) {
        idle.offer(stub);
        available.release();
    }
}
