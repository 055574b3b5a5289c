/*
 * Builds a link to a commit by giving the revision link provider the project and the commit's
 * object id as a string.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.providers.RevisionLinkProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import org.eclipse.jgit.revwalk.RevCommit;

class CommitUrlProvider {

    private final RevisionLinkProvider toUrl;

    @Inject CommitUrlProvider(RevisionLinkProvider toUrl) {
        this.toUrl = toUrl;
    }

    String get(Project.NameKey project, RevCommit rev) {
        // getId().getName() yields the commit's full hexadecimal SHA-1.
        return toUrl.get(project, rev.getId().getName());
    }
}
