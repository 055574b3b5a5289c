/*
 * Runs SOAP calls against a pooled TeamForge service with a session id, and turns each outcome
 * into a Response. Subclasses wrap each operation in a RemoteCallable and pass it to doRemoteCall.
 * That method holds the synchronizer while a service object is borrowed from the pool, then
 * returns both. Faults are sorted with ExceptionWrapper: session faults fetch a new session id and
 * retry, missing objects give an empty response, and connection problems and pool exhaustion retry
 * up to the configured count. Anything else is logged and returned as an error, and all calls on
 * one instance share the session id.
 */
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

abstract class AbstractRemote<S> extends AbstractTraceableCall {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractRemote.class);

  /**
   * Given a borrowed service and the current session id, performs one SOAP operation; its return
   * value may be null.
   */
  abstract static class RemoteCallable<S, T> extends RemoteTraceable<T> {
    public abstract T call(S service, String sessionId) throws RemoteException;
  }

  private final int maxRetryCount;
  private final AbstractSoapPool<S> pool;
  private final TeamForgeSessionIdProvider provider;
  private final RemoteAccessSynchronizer synchronizer;

  /**
   * Obtained in the constructor and replaced only after a session fault; absent when a new session
   * could not be created.
   */
  private Optional<String> sessionId;

  AbstractRemote(AbstractSoapPool<S> pool,
                 TeamForgeSessionIdProvider provider,
                 RemoteAccessSynchronizer synchronizer,
                 SoapAppConnectionEnsurer<S, ?> connectionEnsurer,
                 TeamForgeSoapApiMetrics metrics,
                 @MaximumRemoteCallRetry int maxRetryCount)
      throws AuthException {
    super(metrics);
    this.pool = pool;
    this.provider = provider;
    this.synchronizer = synchronizer;
    this.maxRetryCount = maxRetryCount;
    // The pool is prepared before the first session id is requested, and an AuthException from
    // provider.get() aborts construction.
    connectionEnsurer.ensure(pool);
    this.sessionId = provider.get();
  }

  public Optional<String> newSessionId() {
    try {
      return provider.get();
    } catch (AuthException e) {
      // After a failure the session stays absent, so later calls send an empty session id until
      // another session fault triggers a new attempt.
      LOG.error("Cannot create new TeamForge session");
    }
    return Optional.absent();
  }

  <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable) {
    return doRemoteCall(callable, 0);
  }

  /**
   * counter is the number of retries already made; the package-level overload starts it at 0.
   */
  private <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable, int counter) {
    try {
      synchronizer.acquireSync();
      final Timer1.Context timer = metrics.start(callable);
      final S service;
      try {
        service = pool.acquire();
      } catch (Exception ex) {
        synchronizer.releaseSync();
        throw ex;
      }
      metrics.call(callable, counter);
      try {
        // A null result becomes an absent value, the same shape a missing-object fault produces.
        Response<T> response = new Response<T>(Optional.fromNullable(callable.call(service, sessionId.or(""))));
        timer.stop();
        return response;
      } finally {
        // The service and lock are returned whether the call succeeds or throws, and before any
        // catch below starts a retry, so a retry never holds two services.
        pool.giveBack(service);
        synchronizer.releaseSync();
      }
    } catch (AxisFault e) {
      if (ExceptionWrapper.isSessionException(e)) {
        LOG.info("Session expired, creating new one");
        sessionId = newSessionId();
        return retryCall(callable, counter);
      } else if (ExceptionWrapper.isMissingObject(e)) {
        // Missing objects, including invalid paths, are not treated as errors: the caller gets an
        // empty result.
        return new Response<T>(Optional.<T>absent());
      } else if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(callable, counter, e);
      }
      logCallFailure(callable, e);
      return new Response<T>(e);
    } catch (RemoteException e) {
      if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(callable, counter, e);
      }
      logCallFailure(callable, e);
      return new Response<T>(e);
    } catch (AbstractSoapPool.PoolAcquireException e) {
      LOG.info(e.getMessage());
      return retryCall(callable, counter);
    } catch (Exception e) {
      if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(callable, counter, e);
      }
      String msg = String.format("Unexpected error occur while accessing TeamForge service %s",
          callable.name());
      LOG.error(msg, e);
      return new Response<T>(e);
    }
  }

  private <T> Response<T> retryCall(RemoteCallable<S, T> callable, int counter) {
    // With maxRetryCount 3, attempts run with counter 0, 1, 2 and 3, so at most four calls; a
    // failure at 3 returns the LoginFault. Retries recurse at once, with no delay.
    if (maxRetryCount > counter) {
      LOG.info("Retrying call {} ({}/{})", callable.name(), counter, maxRetryCount);
      return doRemoteCall(callable, counter + 1);
    }
    LOG.info("Maximum retry count reached");
    return new Response<T>(new LoginFault("Reached maximum retry count"));
  }

  private <T> Response<T> retryAfterConnectionProblem(RemoteCallable<S, T> callable, int counter, Exception e) {
    String msg = String.format("Encountered TeamForge connection problem: %s, will retry call: %s",
        e.getMessage(), callable.name());
    LOG.info(msg);
    return retryCall(callable, counter);
  }
}
