/*
 * Sends commit, role, session and replication requests to a remote SCM listener service and turns
 * each outcome into a Response instead of throwing. Each public operation builds an anonymous
 * PrivateCallable whose call() invokes one ScmListenerApi method and whose name() labels it for
 * metrics and logs, with tokens, authors, comments and session ids masked. Most operations wrap
 * that callable in a ConnectionMonitor.MonitoredCallable and hand it to the monitor, while the two
 * version probes call doRemoteCall directly. doRemoteCall borrows a service from the shared pool,
 * times the call and gives the service back; when an AxisFault marks an expired session, it
 * refreshes the user session once and retries. Commit data travels in the serializable
 * CommitSpecification and FileChangeInfo values, which createCommit flattens into parallel string
 * arrays.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.metrics.Timer1;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields here are all final; per-call state such as the borrowed service lives only in local
 * variables of doRemoteCall, so concurrent callers each work with their own ScmListenerApi from
 * the pool.
 */
@Singleton
public class PrivateApi extends AbstractTraceableCall {
    /**
     * Immutable description of one changed file; every field is non-null because the constructor
     * maps null to the empty string, so an unset previous path or blob id reaches the remote call
     * as an empty string.
     */
    public static class FileChangeInfo implements Serializable {
        private static final long serialVersionUID = -7783100590911356145L;

        /**
         * Unset fields stay null until build(), where the FileChangeInfo constructor turns them
         * into empty strings; each build() returns a new instance.
         */
        public static class Builder {
            private String path;
            private String blobId;
            private String prevPath;
            private String prevBlobId;
            private String operation;

            public Builder setPath(String path) {
                this.path = path;
                return this;
            }

            public Builder setBlobId(String blobId) {
                this.blobId = blobId;
                return this;
            }

            public Builder setPrevPath(String prevPath) {
                this.prevPath = prevPath;
                return this;
            }

            public Builder setPrevBlobId(String prevBlobId) {
                this.prevBlobId = prevBlobId;
                return this;
            }

            public Builder setOperation(String operation) {
                this.operation = operation;
                return this;
            }

            public FileChangeInfo build() {
                return new FileChangeInfo(path, blobId, prevPath, prevBlobId, operation);
            }
        }

        public final String path;
        public final String blobId;
        public final String prevPath;
        public final String prevBlobId;
        public final String operation;

        private FileChangeInfo(String path, String blobId, String prevPath,
                String prevBlobId, String operation) {
            // Example: a builder given only path "a.txt" and an operation yields blobId, prevPath
            // and prevBlobId all equal to the empty string.
            this.path = Strings.nullToEmpty(path);
            this.blobId = Strings.nullToEmpty(blobId);
            this.prevPath = Strings.nullToEmpty(prevPath);
            this.prevBlobId = Strings.nullToEmpty(prevBlobId);
            this.operation = Strings.nullToEmpty(operation);
        }
    }

    /**
     * Everything needed to validate or record one commit remotely; unlike FileChangeInfo, its
     * string fields are stored as given and may be null, and deltaFiles is the very LinkedList the
     * builder held.
     */
    public static class CommitSpecification implements Serializable {
        private static final long serialVersionUID = 249876028862203722L;

        public static class Builder {
            private String systemId;
            private String scmDirectory;
            private String author;
            private String comment;
            /**
             * Starts as an empty list so addFileDelta works without setDeltaFiles; build() passes
             * this list object itself, so later addFileDelta calls on the same builder also change
             * specifications already built from it.
             */
            private LinkedList<FileChangeInfo> deltaFiles = new LinkedList<>();
            private String diff;
            private String commitId;
            private String operation;
            private String parentId;

            public Builder() {}

            /**
             * Copy constructor for deriving a modified specification; deltaFiles takes the
             * source's list object rather than a copy, so addFileDelta on this builder also
             * appends to the source specification's list.
             */
            public Builder(CommitSpecification commitSpec) {
                systemId = commitSpec.systemId;
                scmDirectory = commitSpec.scmDirectory;
                author = commitSpec.author;
                comment = commitSpec.comment;
                deltaFiles = commitSpec.deltaFiles;
                diff = commitSpec.diff;
                commitId = commitSpec.commitId;
                operation = commitSpec.operation;
                parentId = commitSpec.parentId;
            }

            public Builder setSystemId(String systemId) {
                this.systemId = systemId;
                return this;
            }

            public Builder setScmDirectory(String scmDirectory) {
                this.scmDirectory = scmDirectory;
                return this;
            }

            public Builder setAuthor(String author) {
                this.author = author;
                return this;
            }

            public Builder setComment(String comment) {
                this.comment = comment;
                return this;
            }

            public Builder addFileDelta(FileChangeInfo fileDelta) {
                deltaFiles.add(fileDelta);
                return this;
            }

            /**
             * Replaces the list entirely, dropping deltas added earlier through addFileDelta; a
             * null list makes getScmCommitData throw a NullPointerException when it iterates.
             */
            public Builder setDeltaFiles(LinkedList<FileChangeInfo> deltaFiles) {
                this.deltaFiles = deltaFiles;
                return this;
            }

            public Builder setDiff(String diff) {
                this.diff = diff;
                return this;
            }

            public Builder setCommitId(String commitId) {
                this.commitId = commitId;
                return this;
            }

            public Builder setOperation(String operation) {
                this.operation = operation;
                return this;
            }

            public Builder setParentId(String parentId) {
                this.parentId = parentId;
                return this;
            }

            public CommitSpecification build() {
                return new CommitSpecification(systemId, scmDirectory, author, comment, deltaFiles, diff, commitId, operation, parentId);
            }
        }

        /**
         * Five parallel lists in which index i of each list describes the same file; createCommit
         * needs exactly this shape for its five array arguments.
         */
        static class ScmCommitData {
            final List<String> files = new LinkedList<>();
            final List<String> versions = new LinkedList<>();
            final List<String> operations = new LinkedList<>();
            final List<String> refFilenames = new LinkedList<>();
            final List<String> refVersions = new LinkedList<>();
        }

        public final String systemId;
        public final String scmDirectory;
        public final String author;
        public final String comment;
        public final LinkedList<FileChangeInfo> deltaFiles;
        public final String diff;
        public final String commitId;
        public final String operation;
        public final String parentId;

        private CommitSpecification(String systemId, String scmDirectory,
                String author, String comment,
                LinkedList<FileChangeInfo> deltaFiles, String diff,
                String commitId, String operation, String parentId) {
            this.systemId = systemId;
            this.scmDirectory = scmDirectory;
            this.author = author;
            this.comment = comment;
            this.deltaFiles = deltaFiles;
            this.diff = diff;
            this.commitId = commitId;
            this.operation = operation;
            this.parentId = parentId;
        }

        /**
         * Flattens deltaFiles into ScmCommitData in list order, then appends one extra entry for
         * the commit itself. Example: with two deltas, each list ends up with three entries, and
         * index 2 holds "GIT Commit", commitId, operation and two empty references.
         */
        ScmCommitData getScmCommitData() {
            ScmCommitData commitData = new ScmCommitData();
            for (FileChangeInfo delta : deltaFiles) {
                commitData.files.add(delta.path);
                commitData.versions.add(delta.blobId);
                commitData.operations.add(delta.operation);
                commitData.refFilenames.add(delta.prevPath);
                commitData.refVersions.add(delta.prevBlobId);
            }
            // add a dummy file entry for the commit itself
            commitData.files.add("GIT Commit");
            // commitId and operation are copied unchanged and may be null, since this class does
            // not normalize them.
            commitData.versions.add(commitId);
            commitData.operations.add(operation);
            // Empty references give the commit entry a value in all five lists, so the arrays
            // built in createCommit stay equal in length and aligned.
            commitData.refFilenames.add("");
            commitData.refVersions.add("");

            return commitData;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(PrivateApi.class);
    /**
     * Source of ScmListenerApi instances; each acquire in doRemoteCall is matched by giveBack in a
     * finally block.
     */
    private final ScmListenerApiPool pool;
    private final ConnectionMonitor monitor;
    /**
     * Supplies the session id read by handleSession, and doRemoteCall refreshes it when a call
     * fails with a session fault.
     */
    private final TeamForgeUserSessionProvider userSessionProvider;

    /**
     * metrics goes to AbstractTraceableCall; doRemoteCall then reads it as the inherited metrics
     * field for timing and call counting.
     */
    @Inject
    PrivateApi(ScmListenerApiPool pool, ConnectionMonitor monitorProvider,
            TeamForgeUserSessionProvider userSessionProvider,
            TeamForgeSoapApiMetrics metrics) {
        super(metrics);
        this.pool = pool;
        this.monitor = monitorProvider;
        this.userSessionProvider = userSessionProvider;
    }

    /**
     * Probes the service by calling getUserAllRoleAndGroupList through doRemoteCall directly, not
     * through the connection monitor. The ignoreErrorsPredicate override returns ALWAYS_FALSE,
     * whereas the monitored calls keep the inherited predicate. getVersionDiscoveryResult turns
     * the Response into the Optional result, labelled with "7.0".
     */
    public Optional<Boolean> isUserExtendedApiAvailable(final String username) {
        Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
            
            @Override
            public String name() {
                return String.format(
                        "getUserAllRoleAndGroupList(%s)", username);
            }

            @Override
            public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                return scmListener.getUserAllRoleAndGroupList(username);
            }
            
            @Override
            Predicate<String> ignoreErrorsPredicate() {
                return ALWAYS_FALSE;
            }
        });
        return getVersionDiscoveryResult(response, "7.0");
    }

    /**
     * Same probe shape as isUserExtendedApiAvailable, but it calls the site-wide and
     * parent-project role method and passes "8.0" to getVersionDiscoveryResult.
     */
    public Optional<Boolean> isSiteWideExtendedApiAvailable(final String username) {
        Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
            
            @Override
            public String name() {
                return String.format(
                        "getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)", username);
            }

            @Override
            public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                return scmListener.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
            }
            
            @Override
            Predicate<String> ignoreErrorsPredicate() {
                return ALWAYS_FALSE;
            }
        });
        return getVersionDiscoveryResult(response, "8.0");
    }

    /**
     * Returns the whole Response so callers can tell a failed call, which carries an exception,
     * from a successful one; the remote call itself runs inside the monitor through
     * executeAndCheck.
     */
    public Response<List<String>> getUserAllRoleAndGroupList(final String username) {
        ConnectionMonitor.MonitoredCallable<List<String>> callable = new ConnectionMonitor.MonitoredCallable<List<String>>() {

            @Override
            public Response<List<String>> call() {
                return doRemoteCall(new PrivateCallable<List<String>>() {
                    
                    @Override
                    public String name() {
                        return String.format(
                                "getUserAllRoleAndGroupList(%s)", username);
                    }

                    @Override
                    public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                        return scmListener.getUserAllRoleAndGroupList(username);
                    }
                });
            }
        };
        // executeAndCheck receives the callable and decides when call() runs; call() never throws,
        // because doRemoteCall converts every exception into a Response.
        return monitor.executeAndCheck(callable);
    }

    public Response<List<String>> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(final String username) {
        ConnectionMonitor.MonitoredCallable<List<String>> callable = new ConnectionMonitor.MonitoredCallable<List<String>>() {

            @Override
            public Response<List<String>> call() {
                return doRemoteCall(new PrivateCallable<List<String>>() {
                    
                    @Override
                    public String name() {
                        return String.format(
                                "getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)", username);
                    }

                    @Override
                    public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                        return scmListener.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable);
    }

    /**
     * Returns only the payload, so any exception carried by the Response is dropped here; a null
     * list from the service becomes an absent Optional through Optional.fromNullable in
     * doRemoteCall.
     */
    public Optional<List<String>> getUserIndirectRoleList(final String username) {
        ConnectionMonitor.MonitoredCallable<List<String>> callable = new ConnectionMonitor.MonitoredCallable<List<String>>() {

            @Override
            public Response<List<String>> call() {
                return doRemoteCall(new PrivateCallable<List<String>>() {
                    
                    @Override
                    public String name() {
                        return String.format("getUserIndirectRoleList(%s)", username);
                    }

                    @Override
                    public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                        return scmListener.getUserIndirectRoleList(username);
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable).payload();
    }

    public Response<List<String>> getUserRoleList(final String username) {
        ConnectionMonitor.MonitoredCallable<List<String>> callable = new ConnectionMonitor.MonitoredCallable<List<String>>() {

            @Override
            public Response<List<String>> call() {
                return doRemoteCall(new PrivateCallable<List<String>>() {
                    
                    @Override
                    public String name() {
                        return String.format("getUserRoleList(%s)", username);
                    }

                    @Override
                    public List<String> call(ScmListenerApi scmListener) throws RemoteException {
                        return scmListener.getUserRoleList(username);
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable);
    }

    /**
     * Resolves an SSO token to a username, returning null instead of an absent Optional when the
     * payload is absent, which includes a null answer from the service.
     */
    public String getUsernameForSession(final String ssoToken) {
        ConnectionMonitor.MonitoredCallable<String> callable = new ConnectionMonitor.MonitoredCallable<String>() {

            @Override
            public Response<String> call() {
                return doRemoteCall(new PrivateCallable<String>() {
                    
                    @Override
                    public String name() {
                        // The token is masked because name() feeds the metrics and the error
                        // message that doRemoteCall logs.
                        return "getUsernameForSession(*sso-token-is-hidden*)";
                    }

                    @Override
                    public String call(ScmListenerApi scmListener) throws RemoteException {
                        return scmListener.getUsernameFromSession(ssoToken);
                    }
                });
            }
        };
        Optional<String> username = monitor.executeAndCheck(callable).payload();
        return username.isPresent() ? username.get() : null;
    }

    /**
     * Asks the service to check only the author and the commit message; neither the file deltas
     * nor the diff are sent. The service's string reply becomes the payload.
     */
    public Response<String> isValidCommit(final CommitSpecification commit) {
        final ConnectionMonitor.MonitoredCallable<String> callable = new ConnectionMonitor.MonitoredCallable<String>() {

            @Override
            public Response<String> call() {
                return doRemoteCall(new PrivateCallable<String>() {
                    
                    @Override
                    public String name() {
                        return String.format("isValidCommit(%s, %s, *author-is-hidden*, *comment-is-hidden*)",
                                commit.systemId, commit.scmDirectory);
                    }

                    @Override
                    public String call(ScmListenerApi scmListener)
                            throws RemoteException {
                        String response = scmListener.isValidCommitMessage(commit.systemId, commit.scmDirectory,
                                commit.author, commit.comment);
                        return response;
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable);
    }

    public Response<String> createCommit(final CommitSpecification commit) {
        // ScmCommitData is built once, before the monitor runs the callable, so a session retry in
        // doRemoteCall resends the same data; an empty deltaFiles list still yields one entry, the
        // commit entry.
        final CommitSpecification.ScmCommitData commitData = commit.getScmCommitData();
        ConnectionMonitor.MonitoredCallable<String> callable = new ConnectionMonitor.MonitoredCallable<String>() {

            @Override
            public Response<String> call() {
                return doRemoteCall(new PrivateCallable<String>() {
                    
                    @Override
                    public String name() {
                        return String.format("createCommit(%s, %s, *author-is-hidden*, *comment-is-hidden*)", 
                                commit.systemId, commit.scmDirectory);
                    }

                    @Override
                    public String call(ScmListenerApi scmListener) throws RemoteException {
                        // The five arrays are parallel, and each has deltaFiles.size() + 1
                        // elements, the last describing the commit; reordering these arguments
                        // would pair file names with the wrong versions or operations.
                        String response = scmListener.createCommit(commit.systemId, commit.scmDirectory,
                                commit.author, commit.comment,
                                commitData.files.toArray(new String[commitData.files.size()]),
                                commitData.versions.toArray(new String[commitData.versions.size()]),
                                commitData.operations.toArray(new String[commitData.operations.size()]),
                                commitData.refFilenames.toArray(new String[commitData.refFilenames.size()]),
                                commitData.refVersions.toArray(new String[commitData.refVersions.size()]),
                                commit.diff);
                        return response;
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable);
    }

    /**
     * Registers a replica of the external system given by masterExternalSystemId; unlike the
     * commit and role calls, it needs a user session, which it obtains inside call().
     */
    public Response<String> addExternalSystemReplica(
            final String masterExternalSystemId,
            final String name,
            final String description,
            final String comment,
            final String hostname,
            final int consolePort,
            final int svnPort,
            final boolean useSsl,
            final String viewerContextPath) {
        ConnectionMonitor.MonitoredCallable<String> callable = new ConnectionMonitor.MonitoredCallable<String>() {

            @Override
            public Response<String> call() {
                return doRemoteCall(new PrivateCallable<String>() {

                    @Override
                    public String name() {
                        return String.format(
                                "addExternalSystemReplica(*user-session-is-hidden*, %s, %s, %s, %s, %s, %d, %d, %b, %s)", 
                                masterExternalSystemId, name, description, comment, hostname, consolePort, svnPort, useSsl, viewerContextPath);
                    }

                    @Override
                    String call(ScmListenerApi service) throws Exception {
                        // Fetching the session inside call() rather than before doRemoteCall means
                        // a retry after userSessionProvider.refresh() asks the provider again
                        // instead of reusing the expired id; without a session, handleSession
                        // throws and doRemoteCall turns that into a failed Response.
                        String userSessionId = handleSession();
                        return service.addExternalSystemReplica(userSessionId,
                                masterExternalSystemId, name, description, comment, hostname, consolePort, svnPort, useSsl, viewerContextPath);
                    }
                });
            }
        };
        return monitor.executeAndCheck(callable);
    }

    /**
     * Reports a replication reset for replicaId. On success the payload is absent because call()
     * returns null, so success must be judged by the absence of an exception in the Response.
     */
    public Response<Void> notifyReplicationReset(final String replicaId) {
        ConnectionMonitor.MonitoredCallable<Void> callable = new ConnectionMonitor.MonitoredCallable<Void>() {

            @Override
            public Response<Void> call() {
                return doRemoteCall(new PrivateCallable<Void>() {

                    @Override
                    public String name() {
                        return String.format(
                                "notifyReplicationReset(*user-session-is-hidden*, %s)",
                                replicaId);
                    }

                    @Override
                    Void call(ScmListenerApi service) throws Exception {
                        String userSessionId = handleSession();
                        service.notifyReplicationReset(userSessionId, replicaId);
                        return null;
                    }
                });
            }
        };
        // The replication notifications go through checkAndExecute, whereas the role, commit and
        // replica calls use executeAndCheck; ConnectionMonitor defines how the two differ.
        return monitor.checkAndExecute(callable);
    }

    /**
     * Same session handling as notifyReplicationReset, but the service's string reply is kept as
     * the payload.
     */
    public Response<String> notifyReplicationStarted(final String replicaId, final String repoId) {
        ConnectionMonitor.MonitoredCallable<String> callable = new ConnectionMonitor.MonitoredCallable<String>() {
            
            @Override
            public Response<String> call() {
                return doRemoteCall(new PrivateCallable<String>() {

                    @Override
                    public String name() {
                        return String.format(
                                "notifyReplicationStarted(*user-session-is-hidden*, %s, %s)",
                                replicaId, repoId);
                    }

                    @Override
                    String call(ScmListenerApi service) throws Exception {
                        String userSessionId = handleSession();
                        return service.notifyReplicationStarted(userSessionId, replicaId, repoId);
                    }
                });
            }
        };
        return monitor.checkAndExecute(callable);
    }

    /**
     * replicationToken and succeeded are passed through and appear unmasked in name(), while the
     * session id stays hidden; as with notifyReplicationReset, a successful call has an absent
     * payload.
     */
    public Response<Void> notifyReplicationCompleted(final String replicaId,
            final String replicationToken, final boolean succeeded) {
        ConnectionMonitor.MonitoredCallable<Void> callable = new ConnectionMonitor.MonitoredCallable<Void>() {
            
            @Override
            public Response<Void> call() {
                return doRemoteCall(new PrivateCallable<Void>() {

                    @Override
                    public String name() {
                        return String.format(
                                "notifyReplicationCompleted(*user-session-is-hidden*, %s, %s, %b)",
                                replicaId, replicationToken, succeeded);
                    }

                    @Override
                    Void call(ScmListenerApi service) throws Exception {
                        String userSessionId = handleSession();
                        service.notifyReplicationCompleted(userSessionId, replicaId, replicationToken, succeeded);
                        return null;
                    }
                });
            }
        };
        return monitor.checkAndExecute(callable);
    }

    /**
     * Entry point for every remote call; a budget of one retry covers a single session refresh.
     */
    private <T> Response<T> doRemoteCall(PrivateCallable<T> callable) {
        return doRemoteCall(callable, 1);
    }

    /**
     * tries counts the session retries left, so a call makes at most two attempts. Every
     * exception, including those from pool.acquire or handleSession, is caught and returned inside
     * a Response, so no exception ever leaves this method.
     */
    private <T> Response<T> doRemoteCall(PrivateCallable<T> callable, int tries) {
        try {
            // The timer starts before pool.acquire, so the time spent acquiring a service is
            // included in the measurement of a successful call.
            Timer1.Context timer = metrics.start(callable);
            ScmListenerApi service = pool.acquire();
            // 1 - tries gives the attempt's retry index: 0 on the first attempt (tries = 1) and 1
            // on the retry after a session refresh (tries = 0).
            metrics.call(callable, 1 - tries);
            try {
                // Optional.fromNullable turns a null result, such as the null returned by the Void
                // calls, into an absent payload instead of failing.
                Response<T> response = new Response<>(Optional.fromNullable(callable.call(service)));
                timer.stop();
                return response;
            } finally {
                // Returns the service to the pool whether call() returned or threw, before the
                // outer catch blocks handle the error or start a retry, so the retry acquires a
                // service afresh.
                pool.giveBack(service);
            }
        } catch (AxisFault e) {
            if (ExceptionWrapper.isSessionException(e)) {
                // Example: a first attempt that fails with a session fault has tries = 1, so the
                // session is refreshed and the call repeats with tries = 0; a second session fault
                // skips this branch and is logged and returned as a failure.
                if (tries > 0) {
                    LOG.info("Session expired, creating new one");
                    // Refreshing before recursing means handleSession in the repeated call asks
                    // for the new session.
                    userSessionProvider.refresh();
                    tries--;
                    return doRemoteCall(callable, tries);
                }
            }
            logCallFailure(callable, e);
            return new Response<>(e);
        } catch (RemoteException e) {
            logCallFailure(callable, e);
            return new Response<>(e);
        } catch (Exception e) {
            String msg = String.format("Unexpected error occur while accessing TeamForge service %s", callable.name());
            LOG.error(msg, e);
            return new Response<>(e);
        }
    }

    /**
     * Delegates to the monitor so callers can clear its connection state without holding a
     * ConnectionMonitor reference.
     */
    public void resetConnectionState() {
        monitor.resetConnectionState();
    }
    
    /**
     * Non-static inner class so that handleSession can reach this instance's userSessionProvider;
     * every operation supplies name() and call(), and the version probes also override
     * ignoreErrorsPredicate.
     */
    abstract class PrivateCallable<T> extends RemoteTraceable<T> {
        /**
         * Receives the service borrowed by doRemoteCall and may throw anything, since doRemoteCall
         * converts exceptions into a Response.
         */
        abstract T call(ScmListenerApi scmListener) throws Exception;

        /**
         * Used by the replica and replication calls; it returns the provider's session id or
         * throws, and the thrown exception passes through doRemoteCall's catch blocks, so an
         * AxisFault session error also triggers the single refresh and retry.
         */
        protected String handleSession() throws Exception {
            Response<String> sessionId = userSessionProvider.get();
            if (!sessionId.payload().isPresent()) {
                // Rethrows the exception the provider recorded when there is one, otherwise a
                // LoginFault, so an absent session never reaches the service as a null id.
                throw sessionId.exception().isPresent() ?
                        sessionId.exception().get().get() :
                        new LoginFault("Empty user session was received from TeamForge");
            }
            return sessionId.payload().get();
        }
    }
}
