/*
 * Wraps the superclass HEAD update over SSH with status reporting: the reporter is told that the
 * operation started for the URI and project, the inherited update runs, and its boolean result is
 * reported as the completion before being returned.
 */
package com.galroto.gerrit.replication;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.GerritSshApi;
import com.googlesource.gerrit.plugins.replication.SshHelper;

import org.eclipse.jgit.transport.URIish;

@Singleton
public class NotifyingGerritSshApi extends GerritSshApi {

    private final ReplicationStatusReporter statusReporter;

    @Inject
    NotifyingGerritSshApi(SshHelper sshHelper, ReplicationStatusReporter statusReporter) {
        super(sshHelper);
        this.statusReporter = statusReporter;
    }

    @Override
    protected boolean updateHead(URIish uri, Project.NameKey projectName, String newHead) {
        Optional<String> operationId = statusReporter.start(uri, projectName.get());
        boolean result = super.updateHead(uri, projectName, newHead);
        // When start yields no operation id, nothing is reported as completed.
        if (operationId.isPresent()) {
            statusReporter.completed(uri, operationId, result);
        }
        return result;
    }
}
