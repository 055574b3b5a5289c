/*
 * Calls the integration data SOAP service as a singleton, using the shared remote-call machinery
 * of AbstractRemote. Each public method wraps one service call in a RemoteCallable. The base
 * class's doRemoteCall gets it a service stub and a session id and returns the result as a
 * Response. The pool limits parallel calls, and a nested ensurer checks the connection with a
 * fixed namespace lookup.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

@Singleton
public class IntegrationDataSoap extends AbstractRemote<IIntegrationDataAppSoap> {

  @Inject
  IntegrationDataSoap(IntegrationDataSoapPool pool, TeamForgeSessionIdProvider sessionProvider,
      RemoteAccessSynchronizer synchronizer, IntegrationDataAppEnsurer ensurer, TeamForgeSoapApiMetrics soapApiMetrics,
      @MaximumRemoteCallRetry int maxRemoteCallRetry) throws AuthException {
    super(pool, sessionProvider, synchronizer, ensurer, soapApiMetrics, maxRemoteCallRetry);
  }

  /**
   * Supplies service stubs from the injected provider, with at most the configured number of
   * parallel remote calls.
   */
  private static class IntegrationDataSoapPool extends AbstractSoapPool<IIntegrationDataAppSoap> {

    @Inject
    IntegrationDataSoapPool(ServiceStubProvider<IIntegrationDataAppSoap> provider, @ParallelRemoteCallLimit int limit) {
      super(provider, limit);
    }
  }

  /**
   * The session id comes from doRemoteCall. name() describes the call and its argument.
   */
  public Response<String> getNamespaceId(final String namespace) {
    return doRemoteCall(new AbstractRemote.RemoteCallable<IIntegrationDataAppSoap, String>() {
      @Override
      public String call(IIntegrationDataAppSoap service, String sessionId) throws RemoteException {
        return service.getNamespaceId(sessionId, namespace);
      }

      @Override
      public String name() {
        return String.format("getNamespaceId(%s)", namespace);
      }
    });
  }

  /**
   * Forwards to the service's getDataByKey with the namespace id, object id and key.
   */
  public Response<String> getDataById(final String namespaceId, final String objectId, final String key) {
    return doRemoteCall(new AbstractRemote.RemoteCallable<IIntegrationDataAppSoap, String>() {
      @Override
      public String call(IIntegrationDataAppSoap service, String sessionId) throws RemoteException {
        return service.getDataByKey(sessionId, namespaceId, objectId, key);
      }

      @Override
      public String name() {
        return String.format("getDataById(%s, %s, %s)", namespaceId, objectId, key);
      }
    });
  }

  /**
   * Connection check for this service. It needs a session and probes by looking up the
   * "scm.webhooks" namespace id. The injected status, session provider, synchronizer and reconnect
   * interval are passed to SoapAppConnectionEnsurer unchanged.
   */
  private static class IntegrationDataAppEnsurer extends SoapAppConnectionEnsurer<IIntegrationDataAppSoap, String> {

    @Inject
    protected IntegrationDataAppEnsurer(final SharedTeamForgeStatus sharedTuleapStatus,
        final TeamForgeSessionIdProvider sessionIdProvider,
        final RemoteAccessSynchronizer remoteAccessSynchronizer, @ReconnectInterval long reconnectIntervalMillis) {
      super(sharedTuleapStatus, sessionIdProvider, remoteAccessSynchronizer, reconnectIntervalMillis);
    }

    @Override
    public boolean requireSession() {
      return true;
    }

    @Override
    public String call(IIntegrationDataAppSoap service, String sessionId) throws RemoteException {
      // Only the success or failure of this lookup matters for the probe; the namespace is fixed.
      return service.getNamespaceId(sessionId, "scm.webhooks");
    }

    @Override
    public String name() {
      return "IntegrationDataApp ensurer (uses getNamespaceId(scm.webhooks) to ensure connection)";
    }
  }
}
