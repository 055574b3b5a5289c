package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.metrics.Timer1;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the methods necessary to perform the call to the remote TF server.
 */
abstract class AbstractRemote<S> extends AbstractTraceableCall {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRemote.class);

    /** Maximum retries while remote call failed */
    private final int maxRetryCount;

    private final AbstractSoapPool<S> pool;
    private final TeamForgeSessionIdProvider provider;
    private final RemoteAccessSynchronizer synchronizer;

    /**
     * Replaced whenever a new session is created, e.g. after a call reports an expired session. It
     * may hold absent if a new session could not be created.
     */
    private Optional<String> sessionId;

    /**
     * Function executed against the remote service with the current session identifier.
     */
    abstract static class RemoteCallable<S, T> extends AbstractTraceableCall.RemoteTraceable<T> {
        public abstract T call(S service, String sessionId) throws RemoteException;
    }

    /**
     * Creates instance of this class and check wether the remote call can be executed.
     *
     * @param pool Instance which provides access to remote TeamForge calls
     * @param provider TeamForge SessionId provider
     * @param synchronizer Instance of Synchronizer that is used to serialize access to remote calls
     * @param connectionEnsurer that ensures connection
     * @param metrics Instance of metrics to record 
     * @param maxRetryCount Maximum retries while remote call failed
     * @throws AuthException in case of any exception occur while connecting to TeamForge
     */
    AbstractRemote(AbstractSoapPool<S> pool,
            TeamForgeSessionIdProvider provider,
            RemoteAccessSynchronizer synchronizer,
            SoapAppConnectionEnsurer<S,?> connectionEnsurer,
            TeamForgeSoapApiMetrics metrics,
            @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        super(metrics);
        this.pool = pool;
        this.provider = provider;
        this.synchronizer = synchronizer;
        this.maxRetryCount = maxRetryCount;
        // The connection is ensured before the first session is requested; if either step throws,
        // construction fails.
        connectionEnsurer.ensure(pool);
        this.sessionId = provider.get();
    }

    /**
     * @return Creates a new session identifier and returns
     *         {@code Optional.absent()} it cannot be constructed
     */
    public Optional<String> newSessionId() {
        // Failure is logged and turned into absent rather than thrown, so the retry that follows
        // can still proceed.
        try {
            return sessionId = provider.get();
        } catch (AuthException e) {
            LOG.error("Cannot create new TeamForge session");
            return Optional.absent();
        }
    }

    /**
     * Performs given function on the TeamForge service.
     * It uses maximum of {@link #maxRetryCount} to perform the task.
     *
     * @param callable Function to process
     * @param <T> A return type of function that processes result
     */
    <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable) {
        // Attempts are counted from 0. With maxRetryCount 3 the call runs at most 4 times before
        // the LoginFault response is returned.
        return doRemoteCall(callable, 0);
    }

    /**
     * Performs given function on the TeamForge service.
     *
     * @param callable Function to process
     * @param count Already performed operations
     * @param <T> A return type of function that processes result
     */
    private <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable, int count) {
        Timer1.Context timer = null;
        try {
            // Remote access is serialized. The lock is taken before the service is acquired and
            // released in the finally below, after the service is given back.
            synchronizer.acquireSync();
            timer = metrics.start(callable);
            final S service = pool.acquire();
            metrics.call(callable, count);
            try {
                // A null result becomes an absent value rather than an error.
                Response<T> response = new Response<T>(Optional.fromNullable(callable.call(service, sessionId.or(""))));
                timer.stop();
                return response;
            } finally {
                pool.giveBack(service);
                synchronizer.releaseSync();
            }
        } catch (final AxisFault e) {
            if (ExceptionWrapper.isSessionException(e)) {
                LOG.info("Session expired, creating new one");
                // The session is renewed before retrying, so the next attempt uses the new id.
                sessionId = newSessionId();
                return retryCall(callable, count);
            } else if (ExceptionWrapper.isMissingObject(e)) {
                // A missing object yields an empty response that is neither an error nor logged.
                return new Response<T>(Optional.<T>absent());
            } else if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, count, e);
            } else {
                logCallFailure(callable, e);
                return new Response<T>(e);
            }
        } catch (final RemoteException e) {
            if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, count, e);
            } else {
                logCallFailure(callable, e);
                return new Response<T>(e);
            }
        } catch (AbstractSoapPool.PoolAcquireException e) {
            synchronizer.releaseSync();
            LOG.info(e.getMessage());
            return retryCall(callable, count);
        } catch (Exception e) {
            if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, count, e);
            } else {
                String msg = String.format("Unexpected error occur while accessing TeamForge service %s", callable.name());
                LOG.error(msg, e);
                return new Response<T>(e);
            }
        }
    }

    private <T> Response<T> retryCall(RemoteCallable<S, T> callable, int count) {
        // count is the attempt just made; retries stop once it reaches maxRetryCount.
        if (maxRetryCount > count) {
            LOG.info("Retrying call {} ({}/{})", callable.name(), count, maxRetryCount);
            return doRemoteCall(callable, count + 1);
        } else {
            LOG.info("Maximum retry count reached");
            // Callers see exhaustion as a LoginFault, whichever failure caused the retries.
            return new Response<T>(new LoginFault("Reached maximum retry count"));
        }
    }

    private <T> Response<T> retryAfterConnectionProblem(RemoteCallable<S, T> callable, int count, Exception e) {
        // Handle network problem
        String msg = String.format(
                "Encountered TeamForge connection problem: %s, will retry call: %s",
                e.getMessage(),
                callable.name());
        LOG.info(msg);
        return retryCall(callable, count);
    }
}
