/*
 * Subclasses supply one remote call, its name, and whether it needs a session. ensure repeats
 * probe until a probe succeeds, or fails at once when the interval is not positive. Each probe
 * gets a session id, then a pooled stub, then runs the call under the shared synchronizer. It
 * always releases the lock and returns the stub, and reports why it failed as a reason string.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probes one SOAP application until TeamForge answers it. A probe that fails for a connection
 * reason is repeated every {@code reconnectInterval} seconds; any other answer, a fault included,
 * shows the application is there. With an interval of zero or less (init) there is one probe only.
 */
abstract class SoapAppConnectionEnsurer<S, R> {

    private static final Logger LOG = LoggerFactory.getLogger(SoapAppConnectionEnsurer.class);

    private final TeamForgeSessionIdProvider sessionIdProvider;
    private final RemoteAccessSynchronizer synchronizer;
    private final long reconnectInterval;

    protected SoapAppConnectionEnsurer(SharedTeamForgeStatus sharedStatus,
            TeamForgeSessionIdProvider sessionIdProvider,
            RemoteAccessSynchronizer synchronizer,
            long reconnectInterval) {
        this.sessionIdProvider = sessionIdProvider;
        this.synchronizer = synchronizer;
        this.reconnectInterval = reconnectInterval;
    }

    public abstract R call(S service, String sessionId) throws RemoteException;

    public abstract String name();

    public abstract boolean requireSession();

    void ensure(AbstractSoapPool<S> pool) throws AuthException {
        while (true) {
            Optional<String> problem = probe(pool);
            if (!problem.isPresent()) {
                return;
            }
            if (reconnectInterval <= 0) {
                // The first failed probe becomes an AuthException carrying its reason, e.g. "no
                // session".
                throw new AuthException(String.format("%s: TeamForge cannot be reached: %s", name(), problem.get()));
            }
            LOG.warn("{}: TeamForge cannot be reached ({}), next try in {} s", name(), problem.get(), reconnectInterval);
            try {
                // The interval is in seconds, so 5 sleeps 5000 ms. The loop has no bound: ensure
                // returns only once a probe succeeds or the thread is interrupted.
                Thread.sleep(reconnectInterval * 1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting, so code further up still sees
                // the interruption.
                Thread.currentThread().interrupt();
                throw new AuthException(name() + " interrupted", e);
            }
        }
    }

    /**
     * @return absent when TeamForge answered, else why it did not
     */
    private Optional<String> probe(AbstractSoapPool<S> pool) throws AuthException {
        // Stays empty for services that take no session.
        String sessionId = "";
        if (requireSession()) {
            // The session provider takes the synchronizer itself, so it is asked before the probe
            // holds it.
            Optional<String> session = sessionIdProvider.get();
            if (!session.isPresent()) {
                return Optional.of("no session");
            }
            sessionId = session.get();
        }
        S service;
        try {
            // A pool timeout or a failed stub creation counts as unreachable and is retried like a
            // connection problem.
            service = pool.acquire();
        } catch (AbstractSoapPool.PoolAcquireException e) {
            return Optional.of(e.getMessage());
        }
        // Taken only after the stub is in hand, so the synchronizer is never held while waiting on
        // the pool.
        synchronizer.acquireSync();
        try {
            call(service, sessionId);
            return Optional.absent();
        } catch (RemoteException e) {
            // Only connection failures mean unreachable; a fault for, say, a bad argument still
            // proves the service answered.
            if (ExceptionWrapper.isConnectionProblem(e)) {
                return Optional.of(String.valueOf(e.getMessage()));
            }
            LOG.debug("{} answered with a fault, so it is reachable: {}", name(), e.getMessage());
            return Optional.absent();
        } finally {
            synchronizer.releaseSync();
            pool.giveBack(service);
        }
    }
}
