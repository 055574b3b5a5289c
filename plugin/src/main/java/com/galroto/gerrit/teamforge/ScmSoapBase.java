/*
 * Base wrapper around the TeamForge SCM SOAP service that registers a Git external system, reads
 * one by id and writes its data back, each as a single RemoteCallable run by doRemoteCall.
 * Registration turns its flat arguments into a SoapNamedValues of eight parallel name and value
 * strings, and builds a matching label from the same arguments. The nested ScmAppEnsurer checks
 * the connection by calling getAuthorizedKeys with a session.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

@Singleton
public class ScmSoapBase extends AbstractRemote<IScmAppSoap> {

  /**
   * Name and description given to the external system that addExternalSystem creates.
   */
  private static final String GIT_SYS_NAME = "Git";
  private static final String GIT_SYS_DESC = "Git Integration";
  /**
   * Adapter type used both for registration here and for the replicable-system probe in ScmSoap,
   * hence protected.
   */
  protected static final String GIT_ADAPTER_NAME = "Git";

  @Inject
  ScmSoapBase(ScmSoapPool scmSoap, ScmAppEnsurer ensurer, TeamForgeSessionIdProvider sessionIdProvider,
      RemoteAccessSynchronizer synchronizer, TeamForgeSoapApiMetrics metrics, @MaximumRemoteCallRetry int maxRetryCount)
      throws AuthException {
    super(scmSoap, sessionIdProvider, synchronizer, ensurer, metrics, maxRetryCount);
  }

  /**
   * Registers a Git external system and returns the string the service's addExternalSystem
   * answers. RequireApproval is always sent as "false", and the label records the same value.
   */
  public Response<String> addExternalSystem(final String repositoryRoot, final String soapHost,
      final int soapPort, final String sshHost, final int sshPort, final String scmViewerUrl,
      final boolean useSsl) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, String>() {

      @Override
      public String name() {
        return nameBuilder("addExternalSystem", repositoryRoot, soapHost, soapPort, sshHost,
            sshPort, scmViewerUrl, useSsl, "false");
      }

      @Override
      public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
        // The parameters are built inside call(), so a new SoapNamedValues is made each time
        // call() runs.
        SoapNamedValues adapterParameters = adapterParametersBuilder(repositoryRoot, soapHost, soapPort, sshHost,
                sshPort, scmViewerUrl, useSsl);
        return scmSoap.addExternalSystem(sessionId, GIT_ADAPTER_NAME, GIT_SYS_NAME, GIT_SYS_DESC, adapterParameters);
      }
    });
  }

  public Response<ExternalSystemSoapDO> getExternalSystem(final String extSystemId) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, ExternalSystemSoapDO>() {

      @Override
      public String name() {
        return String.format("getExternalSystem(%s)", extSystemId);
      }

      @Override
      public ExternalSystemSoapDO call(IScmAppSoap scmSoap, String sessionId)
          throws RemoteException {
        return scmSoap.getExternalSystem(sessionId, extSystemId);
      }
    });
  }

  public Response<Void> setExternalSystemData(final ExternalSystemSoapDO data) {
    return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {

      @Override
      public String name() {
        // The label formats the whole object with %s, so it shows data's toString() output rather
        // than an id.
        return String.format("setExternalSystemData(%s)", data);
      }

      @Override
      public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
        service.setExternalSystemData(sessionId, data);
        return null;
      }
    });
  }

  private String nameBuilder(final String action, final String repositoryRoot,
      final String soapHost, final int soapPort, final String sshHost, final int sshPort,
      final String scmViewerUrl, final boolean useSsl, final String requireApproval) {
    // The action is joined onto the pattern, and the integers and the boolean become text with ""
    // + value; for example soapPort 29418 and useSsl true appear as "29418" and "true".
    return String.format(action + "(%s,%s,%s,%s,%s,%s,%s,%s)", repositoryRoot, soapHost,
        "" + soapPort, sshHost, "" + sshPort, scmViewerUrl, "" + useSsl, requireApproval);
  }

  private SoapNamedValues adapterParametersBuilder(final String repositoryRoot, final String soapHost,
      final int soapPort, final String sshHost, final int sshPort, final String scmViewerUrl,
      final boolean useSsl) {
    SoapNamedValues adapterParameters = new SoapNamedValues();
    // Names and values are matched by index, so the two arrays must keep the same order and length
    // (eight each); HostPort and SshPort get the decimal text of the ports, and HostSSL gets
    // "true" or "false".
    adapterParameters.setNames(new String[] {
        "RepositoryRootPath", "HostName", "HostPort", "SshHost",
        "SshPort", "ScmViewerUrl", "HostSSL", "RequireApproval"
    });
    adapterParameters.setValues(new String[] {
        repositoryRoot, soapHost, "" + soapPort, sshHost,
        "" + sshPort, scmViewerUrl, "" + useSsl, "false"
    });
    return adapterParameters;
  }

  /**
   * Connection ensurer for the SCM service: call() issues getAuthorizedKeys, and requireSession()
   * returns true, so this check runs with a session id. The reconnect interval is handed to
   * SoapAppConnectionEnsurer.
   */
  protected static class ScmAppEnsurer extends
      SoapAppConnectionEnsurer<IScmAppSoap, String> {

    @Inject
    ScmAppEnsurer(SharedTeamForgeStatus sharedStatus,
        TeamForgeSessionIdProvider sessionIdProvider, RemoteAccessSynchronizer synchronizer, @ReconnectInterval long interval) {
      super(sharedStatus, sessionIdProvider, synchronizer, interval);
    }

    @Override
    public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
      return scmSoap.getAuthorizedKeys(sessionId);
    }

    @Override
    public String name() {
      return "ScmSoap App ensurer (uses getAuthorizedKeys() call to ensure connection)";
    }

    @Override
    public boolean requireSession() {
      return true;
    }
  }
}
