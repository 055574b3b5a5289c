/*
 * Adds projects to replica instances and removes them by running administrative commands over SSH
 * on each replica's admin URLs. The disable methods map the project name to its repository id
 * through the inverse name cache, resolve or take a destination, and send a remove-project
 * command. enable reads the project's HEAD branch and sends an add-project command. Every remote
 * command goes through executeRemoteSsh, which opens a session with the replica's credentials,
 * waits for the process and collects its output. Each attempt is bracketed by start and completed
 * calls on the status reporter.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.CredentialsFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.io.StreamCopyThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReplicationDisabler {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicationDisabler.class);

    private final RepoNameCache repoNameCache;
    private final CredentialsFactory credentialsFactory;
    private final ReplicationSettings replicationSettings;
    private final GitRepositoryProvider gitRepositoryProvider;
    private final Provider<SshSessionFactory> sessionFactory;
    private final AllProjectsNameProvider allProjectsNameProvider;
    /**
     * The cache and the reporter are held as providers and fetched on each use rather than at
     * construction.
     */
    private final Provider<TeamForgeDestintationConfigurationCache> dstCache;
    private final Provider<ReplicationStatusReporter> statusReporter;

    @Inject
    ReplicationDisabler(RepoNameCache repoNameCache,
                        CredentialsFactory credentialsFactory,
                        ReplicationSettings replicationSettings,
                        GitRepositoryProvider gitRepositoryProvider,
                        Provider<SshSessionFactory> sessionFactory,
                        AllProjectsNameProvider allProjectsNameProvider,
                        Provider<TeamForgeDestintationConfigurationCache> dstCache,
                        Provider<ReplicationStatusReporter> statusReporter) {
        this.gitRepositoryProvider = gitRepositoryProvider;
        this.dstCache = dstCache;
        this.repoNameCache = repoNameCache;
        this.statusReporter = statusReporter;
        this.sessionFactory = sessionFactory;
        this.credentialsFactory = credentialsFactory;
        this.replicationSettings = replicationSettings;
        this.allProjectsNameProvider = allProjectsNameProvider;
    }

    /**
     * Disables replication for the given replica and repository
     *
     * @param replicaId the id of the replica on which will be the repo disabled
     * @param repoName  the name of the project
     * @return if the operation was successful (in case replica does not exist true is returned)
     */
    public boolean disable(String replicaId, String repoName) {
        // The inverse view maps a project name back to its repository id; an unknown name is
        // logged and counted as success.
        Optional<String> repoId = Optional.fromNullable(repoNameCache.inverse().get(repoName));
        if (repoId.isPresent()) {
            Optional<TeamForgeDestinationConfiguration> dstOpt = dstCache.get().get(replicaId);
            if (!dstOpt.isPresent()) {
                LOG.error("Cannot get replica destination configuration for replica: {}", replicaId);
                return true;
            }
            // The result is whatever hideRepository returns, which is false only when the command
            // failed on a reached URL.
            return hideRepository(repoName, repoId.get(), dstOpt.get());
        } else {
            LOG.error("Cannot resolve repository id for {}", repoName);
            return true;
        }
    }

    /**
     * Disables replication for the given destination configuration and repository without resolving the
     * destination configuration by replica id.
     *
     * @param dstConfig the destination configuration from which will the repo disable
     * @param repoName  the name of the project
     */
    public void disable(TeamForgeDestinationConfiguration dstConfig, String repoName) {
        Optional<String> repoId = Optional.fromNullable(repoNameCache.inverse().get(repoName));
        if (repoId.isPresent()) {
            // The result of hideRepository is dropped here, so callers get no signal about a
            // failed hide.
            hideRepository(repoName, repoId.get(), dstConfig);
        } else {
            LOG.error("Cannot resolve repository id for {}", repoName);
        }
    }

    /**
     * Executes the add-project command on the slave instances via ssh.
     *
     * @param projectName the name of the project to be added to the slave
     * @param cfg         the destination configuration of the replica
     * @return true if the command succeeded on all admin urls of the replica, otherwise false
     */
    public boolean enable(Project.NameKey projectName, TeamForgeDestinationConfiguration cfg) {

        // A project with no local repository cannot be enabled and yields false without contacting
        // the replica.
        Optional<Repository> gitRepo = gitRepositoryProvider.getRepository(projectName);
        if (!gitRepo.isPresent()) {
            LOG.error("Cannot find git repository {} while trying to enable it on {}", projectName.get(),
                    cfg.getReplicaId());
            return false;
        }

        // try-with-resources closes the repository after the loop, on both the success and the
        // failure paths.
        try (Repository repo = gitRepo.get()) {
            String headRef = null;
            try {
                // getFullBranch gives the full ref name a symbolic HEAD points to, for example
                // refs/heads/master, which becomes the --branch argument.
                headRef = repo.getFullBranch();
            } catch (IOException e) {
                LOG.error("Cannot read HEAD reference from repository {}", repo.getDirectory().getName(), e);
                return false;
            }
            String cmd = getAddProjectCmd(headRef, projectName.get());
            // Credentials are created once for the replica and shared by all its admin URLs.
            CredentialsProvider credentialsProvider = credentialsFactory.create(cfg.getReplicaId());
            // the add command is executed on every admin url of the replica
            for (String url : cfg.getAdminUrls()) {
                URIish uri = null;
                Optional<String> operationId = Optional.<String>absent();
                try {
                    uri = buildUri(url);
                    // The reporter is started only after the URL parses, so a bad URL reports
                    // nothing and goes straight to the failure path.
                    operationId = statusReporter.get().start(uri, projectName.get());
                    executeRemoteSsh(credentialsProvider, sessionFactory, uri, cmd);
                    if (operationId.isPresent()) {
                        statusReporter.get().completed(uri, operationId, true);
                    }
                } catch (IOException | URISyntaxException e) {
                    // The first failing URL ends the loop with false: URLs after it are not tried,
                    // while those before it already ran the command. An empty admin URL list
                    // returns true.
                    if (uri != null && operationId.isPresent()) {
                        statusReporter.get().completed(uri, operationId, false);
                    }
                    String msg = String.format("Cannot enable project %s on slave: %s", projectName.get(), url);
                    LOG.error(msg, e);
                    // Do not report error back to the user
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Executes the remove-project command on the slave interface for the given project name
     *
     * @param projectName the name of the repository which should be disabled
     * @return false if the command failed on a reached replica url, otherwise true
     */
    private boolean hideRepository(String projectName, String repoId, TeamForgeDestinationConfiguration dstConfig) {

        if (allProjectsNameProvider.get().get().equals(projectName)) {
            // All-Projects is never hidden
            return true;
        }

        String replicaId = dstConfig.getReplicaId();
        ImmutableList<String> adminUrls = dstConfig.getAdminUrls();

        String cmd = getRemoveProjectCmd(projectName);
        CredentialsProvider credentialsProvider = credentialsFactory.create(replicaId);
        ReplicationStatusReporter replicationStatusReporter = statusReporter.get();


        for (String adminUri : adminUrls) {
            URIish uri = null;
            // operationId stays null until start has returned, and the catch block uses this to
            // tell whether a report was opened.
            Optional<String> operationId =  null;
            try {
                uri = buildUri(adminUri);
                // Unlike enable, the report here is keyed by replica id and repository id, not by
                // URI and project name.
                operationId = replicationStatusReporter.start(replicaId, repoId);
                executeRemoteSsh(credentialsProvider, sessionFactory, uri, cmd);
                replicationStatusReporter.completed(uri, operationId, true);
                // The command runs on the first admin URL that succeeds; the remaining URLs are
                // not contacted.
                return true;
            } catch (IOException | URISyntaxException e) {
                String msg = String.format("Hiding repository %s on replica %s failed", projectName, replicaId);
                LOG.error(msg, e);
                // When the URL itself did not parse, uri stays null, and the loop moves on to the
                // next admin URL instead of failing.
                if (uri != null && operationId != null) {
                    replicationStatusReporter.completed(uri, operationId, false);
                    // Do not report error back to the user
                    return false;
                }
            }
        }
        return true; // if there is no replica to be reached there is nothing to hide
    }

    protected String getProjectSetCmd(String projectName, ProjectState state) {
        // Example: project foo and state ACTIVE give gerrit set-project foo --project-state
        // ACTIVE.
        String cmd = String.format("gerrit set-project %s --project-state %s", projectName, state.name());
        return cmd;
    }

    protected String getRemoveProjectCmd(String projectName) {
        // The name is quoted so it stays one argument even with spaces; for foo the command ends
        // with -p 'foo'.
        String cmd = String.format("teamforge-slave remove-project -p '%s'", projectName);
        return cmd;
    }

    protected String getAddProjectCmd(String head, String projectName) {
        // Example: head refs/heads/main and project foo give teamforge-slave add-project --branch
        // 'refs/heads/main' 'foo'.
        return String.format("teamforge-slave add-project --branch '%s' '%s'", head, projectName);
    }

    private URIish buildUri(String uri) throws URISyntaxException {
        return new URIish(uri.replaceFirst("gerrit://", "ssh://"));
    }

    private void executeRemoteSsh(CredentialsProvider credentialsProvider,
                                  Provider<SshSessionFactory> sshSessionFactory, URIish uri, String cmd)
            throws IOException {
        // The remote command's stdout and stderr are both collected into this one buffer.
        OutputStream outStream = newErrorBufferStream();
        RemoteSession ssh = connect(credentialsProvider, sshSessionFactory, uri);
        // The command runs with the configured SSH command timeout; the session itself was opened
        // with the separate connection timeout.
        Process proc = ssh.exec(cmd, replicationSettings.getSshCommandTimeout());
        // Closing the process input tells the remote command that no input will follow.
        proc.getOutputStream().close();
        StreamCopyThread out = new StreamCopyThread(proc.getInputStream(), outStream);
        StreamCopyThread err = new StreamCopyThread(proc.getErrorStream(), outStream);
        out.start();
        err.start();
        try {
            // The copy threads are halted only after the process exits, so output written before
            // exit reaches the buffer. An interrupt is logged, and execution continues to the
            // logging and disconnect steps.
            proc.waitFor();
            out.halt();
            err.halt();
        } catch (InterruptedException e) {
            LOG.info("Wating for ssh execution interupted", e);
        }
        // The buffer is read only at debug level, and blank output is not logged.
        if (LOG.isDebugEnabled() && !Strings.isNullOrEmpty(outStream.toString().trim())) {
            LOG.debug("ssh command out: {}", outStream.toString());
        }
        ssh.disconnect();
    }

    private RemoteSession connect(CredentialsProvider credentialsProvider,
                                  Provider<SshSessionFactory> sshSessionFactory, URIish uri)
            throws TransportException {
        return sshSessionFactory.get().getSession(uri, credentialsProvider, FS.DETECTED, replicationSettings.getSshConnectionTimeout());
    }

    private static OutputStream newErrorBufferStream() {
        return new OutputStream() {
            private final StringBuilder out = new StringBuilder();
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized String toString() {
                // Example: the written bytes ok\r\nerr\npart leave out as ok\nerr\n and line as
                // part, so toString returns ok\nerr. Carriage returns are dropped, and an
                // unterminated line is never moved into out.
                while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
                    out.setLength(out.length() - 1);
                }
                return out.toString();
            }

            // synchronized because the stdout and stderr copy threads write into the same
            // instance.
            @Override
            public synchronized void write(int b) {
                if (b == '\r') {
                    return;
                }

                // Each byte is cast to a char, so a multi-byte UTF-8 character comes out as
                // separate chars.
                line.append((char) b);
                // Only a newline moves the pending line into out, and the newline itself goes with
                // it.
                if (b == '\n') {
                    out.append(line);
                    line.setLength(0);
                }
            }
        };
    }

}
