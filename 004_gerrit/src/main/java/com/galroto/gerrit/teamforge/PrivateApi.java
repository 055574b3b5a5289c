/*
 * Runs calls against a remote SCM listener service and turns each result or failure into a
 * Response. Each public method wraps its service call in a PrivateCallable that gives a log name
 * and the call itself. doRemoteCall borrows a service stub from the shared pool, records metrics,
 * returns the stub in a finally block, and converts exceptions into failed Responses. Most methods
 * also wrap this in a MonitoredCallable run by the ConnectionMonitor; the two version probes call
 * doRemoteCall directly. An Axis session fault refreshes the shared user session and retries once.
 * createCommit flattens an immutable CommitSpecification into parallel string arrays before
 * sending it.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.teamforge.ConnectionMonitor.MonitoredCallable;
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
 * A singleton, so all callers share one pool, one monitor and one user session provider.
 */
@Singleton
public class PrivateApi extends AbstractTraceableCall {

  private static final Logger LOG = LoggerFactory.getLogger(PrivateApi.class);

  /**
   * Describes one changed file. After construction every field is non-null, so the per-file
   * entries that getScmCommitData copies into its lists are never null.
   */
  public static class FileChangeInfo implements Serializable {
    private static final long serialVersionUID = -7783100590911356145L;

    public final String path;
    public final String blobId;
    public final String prevPath;
    public final String prevBlobId;
    public final String operation;

    /**
     * Fields that are never set stay null here and become empty strings in build.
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

    /**
     * Private, so instances can only come from Builder; nullToEmpty turns each null argument into
     * "".
     */
    private FileChangeInfo(String path, String blobId, String prevPath, String prevBlobId, 
        String operation) {
      this.path = Strings.nullToEmpty(path);
      this.blobId = Strings.nullToEmpty(blobId);
      this.prevPath = Strings.nullToEmpty(prevPath);
      this.prevBlobId = Strings.nullToEmpty(prevBlobId);
      this.operation = Strings.nullToEmpty(operation);
    }

  }

  /**
   * Unlike FileChangeInfo, these fields are stored as given, so any of them, including deltaFiles,
   * can be null. The spec keeps the same LinkedList instance the builder held, not a copy.
   */
  public static class CommitSpecification implements Serializable {
    private static final long serialVersionUID = 249876028862203722L;

    public final String systemId;
    public final String scmDirectory;
    public final String author;
    public final String comment;
    public final String diff;
    public final String commitId;
    public final String operation;
    public final String parentId;
    public final LinkedList<FileChangeInfo> deltaFiles;

    public static class Builder {
      private String systemId;
      private String scmDirectory;
      private String author;
      private String comment;
      private LinkedList<FileChangeInfo> deltaFiles;
      private String diff;
      private String commitId;
      private String operation;
      private String parentId;

      /**
       * Starts a builder from an existing spec.
       */
      public Builder(CommitSpecification commitSpec) {
        this.deltaFiles = new LinkedList<>();
        this.systemId = commitSpec.systemId;
        this.scmDirectory = commitSpec.scmDirectory;
        this.author = commitSpec.author;
        this.comment = commitSpec.comment;
        // The spec's own list is reused, so addFileDelta on this builder also appends to
        // commitSpec.deltaFiles.
        this.deltaFiles = commitSpec.deltaFiles;
        this.diff = commitSpec.diff;
        this.commitId = commitSpec.commitId;
        this.operation = commitSpec.operation;
        this.parentId = commitSpec.parentId;
      }

      public Builder() {
        this.deltaFiles = new LinkedList<>();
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

      /**
       * Appends to whichever list the builder holds now. A null list from setDeltaFiles makes this
       * throw NullPointerException.
       */
      public Builder addFileDelta(FileChangeInfo fileDelta) {
        this.deltaFiles.add(fileDelta);
        return this;
      }

      /**
       * Replaces the list outright, so entries added earlier through addFileDelta are dropped.
       * Calling it after addFileDelta therefore loses those deltas.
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
        return new CommitSpecification(systemId, scmDirectory, author,
            comment, deltaFiles, diff, commitId, operation, parentId);
      }
    }

    /**
     * Five parallel lists: index i of each one describes the same file entry, in the order
     * createCommit passes them as arrays.
     */
    static class ScmCommitData {
      final List<String> files;
      final List<String> versions;
      final List<String> operations;
      final List<String> refFilenames;
      final List<String> refVersions;

      ScmCommitData() {
        this.files = new LinkedList<>();
        this.versions = new LinkedList<>();
        this.operations = new LinkedList<>();
        this.refFilenames = new LinkedList<>();
        this.refVersions = new LinkedList<>();
      }
    }

    private CommitSpecification(String systemId, String scmDirectory, String author,
        String comment, LinkedList<FileChangeInfo> deltaFiles, String diff,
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
     * Builds one entry per delta in list order, then adds the commit entry. For example, two
     * deltas give three entries in each list, and the last one is "GIT Commit". An empty
     * deltaFiles list gives only that last entry.
     */
    ScmCommitData getScmCommitData() {
      ScmCommitData commitData = new ScmCommitData();

      for (FileChangeInfo delta : this.deltaFiles) {
        commitData.files.add(delta.path);
        commitData.versions.add(delta.blobId);
        commitData.operations.add(delta.operation);
        commitData.refFilenames.add(delta.prevPath);
        commitData.refVersions.add(delta.prevBlobId);
      }
      // The git commit-id is sent as the version of a pseudo file called 'GIT Commit'
      commitData.files.add("GIT Commit");
      // commitId and operation come from the spec without null-normalizing, so a null here reaches
      // the remote call as a null array element.
      commitData.versions.add(this.commitId);
      commitData.operations.add(this.operation);
      // Empty strings keep refFilenames and refVersions the same length as the other three lists.
      commitData.refFilenames.add("");
      commitData.refVersions.add("");
      return commitData;
    }

  }

  /**
   * Hands out ScmListenerApi stubs; each acquire in doRemoteCall is matched by a giveBack.
   */
  private final ScmListenerApiPool pool;
  private final ConnectionMonitor monitor;
  /**
   * Supplies the session id read by handleSession; doRemoteCall refreshes it after a session
   * fault.
   */
  private final TeamForgeUserSessionProvider userSessionProvider;

  @Inject
  PrivateApi(ScmListenerApiPool pool, ConnectionMonitor monitorProvider,
             TeamForgeUserSessionProvider userSessionProvider, TeamForgeSoapApiMetrics metrics) {
    // The superclass keeps metrics, which doRemoteCall uses through the inherited metrics field.
    super(metrics);
    this.pool = pool;
    this.monitor = monitorProvider;
    this.userSessionProvider = userSessionProvider;
  }

  /**
   * Probes for getUserAllRoleAndGroupList. It skips the connection monitor and lets
   * getVersionDiscoveryResult map the Response, not the role list, with the "7.0" label.
   */
  public Optional<Boolean> isUserExtendedApiAvailable(final String username) {
    Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
      @Override
      public String name() {
        return String.format("getUserAllRoleAndGroupList(%s)", username);
      }

      @Override
      public List<String> call(ScmListenerApi scmListener) throws RemoteException {
        return scmListener.getUserAllRoleAndGroupList(username);
      }

      // Overrides the inherited predicate with ALWAYS_FALSE; the monitored calls below keep the
      // inherited one.
      @Override
      Predicate<String> ignoreErrorsPredicate() {
        return ALWAYS_FALSE;
      }
    });
    return getVersionDiscoveryResult(response, "7.0");
  }

  /**
   * Same probe pattern as isUserExtendedApiAvailable, but for the site-wide role call and the
   * "8.0" label.
   */
  public Optional<Boolean> isSiteWideExtendedApiAvailable(final String username) {
    Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
      @Override
      public String name() {
        return String.format("getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)",
            username);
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
   * Returns the whole Response so callers can see the failure; the ConnectionMonitor runs the call
   * through executeAndCheck.
   */
  public Response<List<String>> getUserAllRoleAndGroupList(final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String.format("getUserAllRoleAndGroupList(%s)", username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserAllRoleAndGroupList(username);
          }
        });
      }
    };

    return monitor.executeAndCheck(callable);
  }

  public Response<List<String>> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
      final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String.format("getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)",
                username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
                username);
          }
        });
      }
    };

    return monitor.executeAndCheck(callable);
  }

  /**
   * Keeps only the payload, so a failure and a null result both come back as an absent Optional.
   */
  public Optional<List<String>> getUserIndirectRoleList(final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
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
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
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
   * Returns null when the payload is absent. This happens when the call fails, or when the service
   * returns null, which Optional.fromNullable maps to absent.
   */
  public String getUsernameForSession(final String ssoToken) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            // A fixed name keeps the SSO token out of log and metric labels.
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

  public Response<String> isValidCommit(final CommitSpecification commit) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            // systemId and scmDirectory are shown in the name; author and comment are masked.
            return String.format("isValidCommit(%s, %s, *author-is-hidden*, *comment-is-hidden*)",
                commit.systemId, commit.scmDirectory);
          }

          @Override
          public String call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.isValidCommitMessage(
                commit.systemId, commit.scmDirectory, commit.author, commit.comment);
          }
        });
      }
    };

    return monitor.executeAndCheck(callable);
  }

  /**
   * Sends all file deltas plus the commit entry as five equal-length arrays, followed by the diff.
   */
  public Response<String> createCommit(final CommitSpecification commit) {
    // Flattened once, outside the callable, so a retry after a session refresh sends the same file
    // lists.
    final CommitSpecification.ScmCommitData commitData = commit.getScmCommitData();
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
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
            return scmListener.createCommit(
                commit.systemId,
                commit.scmDirectory, 
                commit.author, 
                commit.comment,
                commitData.files.toArray(new String[commitData.files.size()]),
                commitData.versions.toArray(new String[commitData.versions.size()]),
                commitData.operations.toArray(new String[commitData.operations.size()]),
                commitData.refFilenames.toArray(new String[commitData.refFilenames.size()]),
                commitData.refVersions.toArray(new String[commitData.refVersions.size()]),
                commit.diff);
          }
        });
      }
    };

    return monitor.executeAndCheck(callable);
  }

  /**
   * Registers a replica under the master system; the integer and boolean arguments are passed
   * through unchanged.
   */
  public Response<String> addExternalSystemReplica(final String masterExternalSystemId,
      final String name, final String description, final String comment, final String hostname,
      final int consolePort, final int svnPort, final boolean useSsl,
      final String viewerContextPath) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("addExternalSystemReplica(*user-session-is-hidden*, %s, " +
                "%s, %s, %s, %s, %d, %d, %b, %s)", masterExternalSystemId, name, description,
                comment, hostname, consolePort, svnPort, useSsl, viewerContextPath);
          }

          @Override
          String call(ScmListenerApi scmListener) throws Exception {
            // The session id is fetched inside call, so a retry after
            // userSessionProvider.refresh() picks up the new session.
            String userSessionId = handleSession();
            return scmListener.addExternalSystemReplica(
                userSessionId,
                masterExternalSystemId,
                name,
                description,
                comment,
                hostname,
                consolePort,
                svnPort,
                useSsl,
                viewerContextPath);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  /**
   * The three replication notifications use checkAndExecute; the other monitored calls use
   * executeAndCheck.
   */
  public Response<Void> notifyReplicationReset(final String replicaId) {
    MonitoredCallable<Void> callable = new MonitoredCallable<Void>() {
      @Override
      public Response<Void> call() {
        return doRemoteCall(new PrivateCallable<Void>() {
          @Override
          public String name() {
            return String.format("notifyReplicationReset(*user-session-is-hidden*, %s)", replicaId);
          }

          @Override
          Void call(ScmListenerApi scmListener) throws Exception {
            String userSessionId = handleSession();
            scmListener.notifyReplicationReset(userSessionId, replicaId);
            // Returning null makes the Response payload absent even when the call succeeds,
            // because doRemoteCall wraps the result with Optional.fromNullable.
            return null;
          }
        });
      }
    };
    return monitor.checkAndExecute(callable);
  }

  public Response<String> notifyReplicationStarted(final String replicaId, final String repoId) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("notifyReplicationStarted(*user-session-is-hidden*, %s, %s)",
                replicaId, repoId);
          }

          @Override
          String call(ScmListenerApi scmListener) throws Exception {
            String userSessionId = handleSession();
            return scmListener.notifyReplicationStarted(userSessionId, replicaId, repoId);
          }
        });
      }
    };
    return monitor.checkAndExecute(callable);
  }

  /**
   * Reports whether replication succeeded for the given token, using the same session handling as
   * the other replication calls.
   */
  public Response<Void> notifyReplicationCompleted(final String replicaId,
      final String replicationToken, final boolean succeeded) {
    MonitoredCallable<Void> callable = new MonitoredCallable<Void>() {
      @Override
      public Response<Void> call() {
        return doRemoteCall(new PrivateCallable<Void>() {
          @Override
          public String name() {
            return String.format("notifyReplicationCompleted(*user-session-is-hidden*, %s, %s, %b)",
                replicaId, replicationToken, succeeded);
          }

          @Override
          Void call(ScmListenerApi scmListener) throws Exception {
            String userSessionId = handleSession();
            scmListener.notifyReplicationCompleted(userSessionId, replicaId, replicationToken,
                succeeded);
            return null;
          }
        });
      }
    };
    return monitor.checkAndExecute(callable);
  }

  /**
   * Allows one retry after a session fault.
   */
  private <T> Response<T> doRemoteCall(PrivateCallable<T> callable) {
    return doRemoteCall(callable, 1);
  }

  /**
   * tries is the number of retries left. With tries=1, a first session fault refreshes the session
   * and recurses with 0. A second session fault then takes the else branch and returns a failed
   * Response.
   */
  private <T> Response<T> doRemoteCall(PrivateCallable<T> callable, int tries) {
    try {
      // Started before acquire, so the measured time includes any wait for a pooled stub. Only a
      // call that returns normally reaches timer.stop.
      Timer1.Context timer = metrics.start(callable);
      final ScmListenerApi service = pool.acquire();
      // Records the remaining-retry count: 1 on the first attempt and 0 on the retry.
      metrics.call(callable, tries);
      try {
        // fromNullable turns a null service result into an absent payload instead of throwing.
        Response<T> response = new Response<>(Optional.fromNullable(callable.call(service)));
        timer.stop();
        return response;
      } finally {
        // Returns the stub even when call throws, and before the catch blocks run, so a retry
        // acquires a stub afresh.
        pool.giveBack(service);
      }
    } catch (AxisFault e) {
      if (ExceptionWrapper.isSessionException(e) && tries > 0) {
        LOG.info("Session expired, creating new one");
        userSessionProvider.refresh();
        // The pre-decrement passes tries-1, which ends the recursion after one retry.
        return doRemoteCall(callable, --tries);
      } else {
        logCallFailure(callable, e);
        return new Response<>(e);
      }
    } catch (RemoteException e) {
      logCallFailure(callable, e);
      return new Response<>(e);
    } catch (Exception e) {
      String msg = String.format("Unexpected error occur while accessing TeamForge service %s",
          callable.name());
      LOG.error(msg, e);
      return new Response<>(e);
    }
  }

  /**
   * Delegates to the monitor; no pool or session state is touched here.
   */
  public void resetConnectionState() {
    this.monitor.resetConnectionState();
  }

  /**
   * An inner class, not static, so handleSession can reach the enclosing userSessionProvider.
   */
  abstract class PrivateCallable<T> extends RemoteTraceable<T> {
    abstract T call(ScmListenerApi scmListener) throws Exception;

    /**
     * Throws, rather than returning null, when no session id is present. It rethrows the exception
     * carried by the provider's Response, or a LoginFault if there is none. A thrown exception
     * then goes through doRemoteCall's catch blocks.
     */
    protected String handleSession() throws Exception {
      Response<String> sessionId = userSessionProvider.get();
      if (!sessionId.payload().isPresent()) {
        throw sessionId.exception().isPresent() ?
            sessionId.exception().get().get() :
            new LoginFault("Empty user session was received from TeamForge");
      } else {
        return sessionId.payload().get();
      }
    }
  }
}
