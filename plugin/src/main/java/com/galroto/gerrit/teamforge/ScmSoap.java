/*
 * Exposes TeamForge SCM SOAP operations as methods that each return a Response, adding repository,
 * replica and checkout-command calls to the external-system calls inherited from ScmSoapBase.
 * Every method builds an anonymous RemoteCallable and hands it to doRemoteCall from the base
 * class. The callable's name() gives a label carrying the call's arguments. Its call() receives
 * the SOAP service and a session id and makes exactly one service request. The injected external
 * system id and integration user are the only state kept here; they are set once in the
 * constructor and read by the calls that take no id argument.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicableScmExternalSystemSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicatedRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;
import java.util.function.Predicate;

/**
 * Guice keeps one instance per injector; both fields are final and injected, so that single
 * instance serves every caller.
 */
@Singleton
/**
 * Soap APIs for accessing repository-related information from TeamForge.
 *
 */
public class ScmSoap extends ScmSoapBase {

  /**
   * Id of the external system this plugin works with; used by getExternalSystem(), the
   * replicated-repository list, the replica-server list and the repository list for the external
   * system.
   */
  private final String extId;
  /**
   * Passed along with the session id to getRepositoryListForExternalSystem and
   * getSCMCheckoutCommand.
   */
  private final String integrationUser;

  /**
   * The pool, ensurer, session provider, synchronizer, metrics and retry limit go straight to
   * ScmSoapBase; AuthException can only come from that super constructor, since nothing else here
   * throws.
   */
  @Inject
  ScmSoap(ScmSoapPool scmSoap, ScmAppEnsurer ensurer,
      TeamForgeSessionIdProvider sessionIdProvider,
      RemoteAccessSynchronizer synchronizer, TeamForgeSoapApiMetrics metrics,
      @TeamForgeExternalSystemId String extId,
      @TeamForgeIntegrationUser String integrationUser, @MaximumRemoteCallRetry int maxRetryCount)
      throws AuthException {
    super(scmSoap, ensurer, sessionIdProvider, synchronizer, metrics, maxRetryCount);
    this.extId = extId;
    this.integrationUser = integrationUser;
  }

  /**
   * Asks the service for the authorized keys of one user; the label names the service method,
   * getAuthorizedKeysForUser, together with the user name.
   */
  public Response<String> getAuthorizedKeyForUser(final String username) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, String>() {

      @Override
      public String name() {
        return String.format("getAuthorizedKeysForUser(%s)", username);
      }

      @Override
      public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        return scmSoap.getAuthorizedKeysForUser(sessionId, username);
      }
    });
  }

  public Response<RepositoryDO> getRepositoryDataById(final String repoId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositoryDO>() {

      @Override
      public String name() {
        return String.format("getRepositoryDataById(%s)", repoId);
      }

      @Override
      public RepositoryDO call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        // Unlike getRepository2DataById, the raw SOAP result is wrapped in a RepositoryDO before
        // it is returned.
        return new RepositoryDO(scmSoap.getRepositoryDataById(sessionId, repoId));
      }
    });
  }

  public Response<Repository2SoapDO> getRepository2DataById(final String repoId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, Repository2SoapDO>() {

      @Override
      public String name() {
        return String.format("getRepository2DataById(%s)", repoId);
      }

      @Override
      public Repository2SoapDO call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        // Returns the SOAP object unchanged, which is the type setRepositoryData accepts, so a
        // caller can read it, change it and write it back.
        return scmSoap.getRepository2DataById(sessionId, repoId);
      }
    });
  }

  public Response<Void> setRepositoryData(final Repository2SoapDO repositoryData) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {

      @Override
      public String name() {
        // The label reads the object's id, so repositoryData must not be null when name() runs.
        return String.format("setRepositoryDataById(%s)", repositoryData.getId());
      }

      @Override
      public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
        service.setRepositoryData(sessionId, repositoryData);
        // Void has no instances, so null is the only possible result; the caller checks the
        // Response's exception to tell success from failure.
        return null;
      }
    });
  }

  /**
   * Takes no argument: both the external system id and the integration user come from the injected
   * fields.
   */
  public Response<RepositorySoapList> getRepositoryListForExternalSystem() {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositorySoapList>() {

      @Override
      public String name() {
        return "getRepositoryListForExternalSystem()";
      }

      @Override
      public RepositorySoapList call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        return scmSoap.getRepositoryListForExternalSystem(sessionId, extId, integrationUser);
      }
    });
  }

  public Response<RepositorySoapList> getRepositoryListForProject(final String projectId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositorySoapList>() {
      @Override
      public String name() {
        return String.format("getRepositoryListForProject(%s)", projectId);
      }

      @Override
      public RepositorySoapList call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        // The service method is getRepositoryList, keyed only by the project id; the label uses
        // the public method's name instead.
        return scmSoap.getRepositoryList(sessionId, projectId);
      }
    });
  }

  public Response<ExternalSystemSoapDO> getExternalSystem() {
    // Delegates to the inherited overload with the injected external system id.
    return getExternalSystem(extId);
  }

  public Response<ReplicatedRepositorySoapList> getReplicatedRepositoryList() {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicatedRepositorySoapList>() {

      @Override
      public String name() {
        return String.format("getReplicatedRepositoryList(%s)", extId);
      }

      @Override
      public ReplicatedRepositorySoapList call(IScmAppSoap service, String sessionId)
          throws RemoteException {
        return service.getReplicatedRepositoryList(sessionId, extId);
      }
    });
  }

  public Response<ReplicaServerSoapList> getReplicaListForExternalSystem() {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaServerSoapList>() {

      @Override
      public String name() {
        // The label repeats the literal true passed as third argument, so it matches the request
        // actually sent.
        return String.format("getReplicaListForExternalSystem(%s, true)", extId);
      }

      @Override
      public ReplicaServerSoapList call(IScmAppSoap service, String sessionId)
          throws RemoteException {
        return service.getReplicaListForExternalSystem(sessionId, extId, true);
      }
    });
  }

  public Response<ReplicaRepositorySoapList> getReplicaRepositoryList(final String replicaId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaRepositorySoapList>() {

      @Override
      public String name() {
        return String.format("getReplicaRepositoryList(%s)", replicaId);
      }

      @Override
      public ReplicaRepositorySoapList call(IScmAppSoap service, String sessionId)
          throws RemoteException {
        return service.getReplicaRepositoryList(sessionId, replicaId);
      }
    });
  }

  public Response<ReplicaDataSoapDO> getReplicaData(final String replicaId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaDataSoapDO>() {

      @Override
      public String name() {
        return String.format("getReplicaData(%s)", replicaId);
      }

      @Override
      public ReplicaDataSoapDO call(IScmAppSoap service, String sessionId) throws RemoteException {
        return service.getReplicaData(sessionId, replicaId);
      }
    });
  }

  public Response<Void> setReplicaData(final ReplicaDataSoapDO replicaData) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {
      @Override
      public String name() {
        return String.format("setReplicaData(%s)", replicaData.getId());
      }

      @Override
      public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
        service.setReplicaData(sessionId, replicaData);
        return null;
      }
    });
  }

  /**
   * Probes the service with getReplicableScmExternalSystemList2 for the Git adapter, then turns
   * the Response into an Optional<Boolean> through getVersionDiscoveryResult with the string
   * "8.1"; that helper decides how a result or an error maps to the returned value.
   */
  public Optional<Boolean> isReplicationExtendedApiAvailable() {
    Response<ReplicableScmExternalSystemSoapList> response = doRemoteCall(
        new RemoteCallable<IScmAppSoap, ReplicableScmExternalSystemSoapList>() {

          @Override
          public String name() {
            return String.format("getReplicableScmExternalSystemList2(%s)", GIT_ADAPTER_NAME);
          }

          @Override
          public ReplicableScmExternalSystemSoapList call(IScmAppSoap service, String sessionId)
              throws RemoteException {
            return service.getReplicableScmExternalSystemList2(sessionId, GIT_ADAPTER_NAME);
          }

          @Override
          Predicate<String> ignoreErrorsPredicate() {
            return AbstractTraceableCall.ALWAYS_FALSE;
          }
        });
    return getVersionDiscoveryResult(response, "8.1");
  }

  public Response<String> getScmCheckoutCommand(final String repositoryId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, String>() {

      @Override
      public String name() {
        return String.format("getScmCheckoutCommand(%s)", repositoryId);
      }

      @Override
      public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        // The service spells the method getSCMCheckoutCommand; the integration user is sent along
        // with the repository id.
        return scmSoap.getSCMCheckoutCommand(sessionId, repositoryId, integrationUser);
      }
    });
  }
}
