/*
 * Builds one remote stub for the listener service from the configured base address and keeps the
 * shared secret. Each operation is then exposed as a method that prepends the secret and forwards
 * its other arguments unchanged, so callers never pass the secret themselves. The constructor
 * fails early when no base address is set. Remote failures reach callers as RemoteException from
 * the stub.
 */
package com.galroto.gerrit.teamforge.listeners;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.google.common.base.Strings;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Client of TeamForge's private ScmListener service ({@code <soap>/ce-soap60/services/ScmListener}).
 * Every request carries the SCM shared secret first, which TeamForge checks before it answers;
 * faults arrive as AxisFaults like those of the public services.
 */
public class ScmListenerApi {

    /**
     * Appended to the base address after the constructor ensures a trailing slash. A base of "x"
     * and one of "x/" therefore both resolve to "x/ce-soap60/services/ScmListener".
     */
    static final String SERVICE_PATH = "ce-soap60/services/ScmListener";

    /** The service's operations; the first argument authenticates the integration. */
    public interface ScmListener {
        /**
         * Every operation declares RemoteException because each one is a call through the remote
         * stub.
         */
        List<String> getUserAllRoleAndGroupList(String key, String username) throws RemoteException;

        List<String> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(String key, String username)
                throws RemoteException;

        List<String> getUserIndirectRoleList(String key, String username) throws RemoteException;

        List<String> getUserRoleList(String key, String username) throws RemoteException;

        String getUsernameFromSession(String key, String ssoToken) throws RemoteException;

        String isValidCommitMessage(String key, String commitSystemId, String scmDirectory,
                String author, String comment) throws RemoteException;

        String createCommit(String key, String commitSystemId, String scmDirectory, String author,
                String comment, String[] files, String[] versions, String[] operations, String[] refFilenames,
                String[] refVersions, String diff) throws RemoteException;

        String addExternalSystemReplica(String key, String userSessionId, String masterExtSysId,
                String name, String description, String comment, String hostname, int consolePort, int svnPort,
                boolean useSsl, String viewerContextPath) throws RemoteException;

        void notifyReplicationReset(String key, String userSessionId, String replicaId)
                throws RemoteException;

        String notifyReplicationStarted(String key, String userSessionId, String replicaId,
                String repoId) throws RemoteException;

        void notifyReplicationCompleted(String key, String userSessionId, String replicaId,
                String token, boolean succeeded) throws RemoteException;
    }

    /**
     * Built once in the constructor and used by every call on this instance.
     */
    private final ScmListener service;
    /**
     * The shared secret, sent first in every operation. The constructor does not check it, so
     * whatever value was configured is sent unchanged.
     */
    private final String key;

    public ScmListenerApi(String soapBaseUrl, String scmSharedSecret, String externalSystemId) throws Exception {
        // A null or empty base address is rejected before any stub is built, with an
        // IllegalArgumentException instead of a failure deep in the stub factory.
        if (Strings.isNullOrEmpty(soapBaseUrl)) {
            throw new IllegalArgumentException("TeamForge SOAP URL is not set");
        }
        // A trailing slash is added only when missing, so a base that already ends in one does not
        // gain a second before the path.
        String base = soapBaseUrl.endsWith("/") ? soapBaseUrl : soapBaseUrl + "/";
        // The stub is typed by the ScmListener interface, so each wrapper below is a single
        // forwarding call.
        this.service = (ScmListener) ClientSoapStubFactory.getSoapStub(ScmListener.class, base + SERVICE_PATH);
        this.key = scmSharedSecret;
    }

    /**
     * From here on, each wrapper prepends the secret and returns the stub's result unchanged. A
     * RemoteException from the stub reaches the caller untouched; nothing is retried or
     * translated.
     */
    public List<String> getUserAllRoleAndGroupList(String username) throws RemoteException {
        return service.getUserAllRoleAndGroupList(key, username);
    }

    public List<String> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(String username)
            throws RemoteException {
        return service.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(key, username);
    }

    public List<String> getUserIndirectRoleList(String username) throws RemoteException {
        return service.getUserIndirectRoleList(key, username);
    }

    public List<String> getUserRoleList(String username) throws RemoteException {
        return service.getUserRoleList(key, username);
    }

    /**
     * The argument is a single sign-on token rather than a username; the secret still goes first.
     */
    public String getUsernameFromSession(String ssoToken) throws RemoteException {
        return service.getUsernameFromSession(key, ssoToken);
    }

    public String isValidCommitMessage(String commitSystemId, String scmDirectory, String author, String comment)
            throws RemoteException {
        return service.isValidCommitMessage(key, commitSystemId, scmDirectory, author, comment);
    }

    public String createCommit(String commitSystemId, String scmDirectory, String author, String comment,
            String[] files, String[] versions, String[] operations, String[] refFilenames, String[] refVersions,
            String diff) throws RemoteException {
        // The five arrays and the diff are handed over in the order received, with no check that
        // the arrays have equal lengths.
        return service.createCommit(key, commitSystemId, scmDirectory, author, comment, files, versions,
                operations, refFilenames, refVersions, diff);
    }

    public String addExternalSystemReplica(String userSessionId, String masterExtSysId, String name,
            String description, String comment, String hostname, int consolePort, int svnPort, boolean useSsl,
            String viewerContextPath) throws RemoteException {
        // Port numbers and the SSL flag are passed as primitives, so an unset value arrives as 0
        // or false instead of null.
        return service.addExternalSystemReplica(key, userSessionId, masterExtSysId, name, description,
                comment, hostname, consolePort, svnPort, useSsl, viewerContextPath);
    }

    public void notifyReplicationReset(String userSessionId, String replicaId) throws RemoteException {
        service.notifyReplicationReset(key, userSessionId, replicaId);
    }

    public String notifyReplicationStarted(String userSessionId, String replicaId, String repoId)
            throws RemoteException {
        return service.notifyReplicationStarted(key, userSessionId, replicaId, repoId);
    }

    public void notifyReplicationCompleted(String userSessionId, String replicaId, String token, boolean succeeded)
            throws RemoteException {
        service.notifyReplicationCompleted(key, userSessionId, replicaId, token, succeeded);
    }
}
