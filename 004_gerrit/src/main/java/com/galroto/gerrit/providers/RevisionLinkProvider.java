/*
 * Builds the link to one revision of a project. It uses the internal code browser when that is
 * enabled and the project has TeamForge repository data, and otherwise the Gitiles revision link
 * for the same project and revision.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

public class RevisionLinkProvider {
    private final TeamForgeScmAdapterParametersCache scmParams;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final CodeBrowserUrlProvider urlProvider;
    private final GitilesRevisionLinkProvider gitilesRevLinkProvider;

    @Inject
    RevisionLinkProvider(TeamForgeScmAdapterParametersCache scmParams,
                                      TeamForgeExtendedRepositoryDataProvider repoDataProvider,
                                      CodeBrowserUrlProvider urlProvider,
                                      GitilesRevisionLinkProvider gitilesRevLinkProvider) {
        this.scmParams = scmParams;
        this.repoDataProvider = repoDataProvider;
        this.urlProvider = urlProvider;
        this.gitilesRevLinkProvider = gitilesRevLinkProvider;
    }

    public String get(Project.NameKey project, String rev) {
        if (!scmParams.isUseInternalCodeBrowser()) {
            return gitilesRevLinkProvider.get(project, rev);
        }
        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(project.get());
        // Missing repository data falls back to Gitiles, the same as when the internal browser is
        // off.
        if (!repoData.isPresent()) {
            return gitilesRevLinkProvider.get(project, rev);
        }
        // The revision becomes the treeId query value. Example: base URL B, path P and revision R
        // give B/P/commits?treeId=R.
        return new StringBuilder(urlProvider.get())
                .append('/').append(repoData.get().getPath())
                .append("/commits?treeId=")
                .append(rev)
                .toString();
    }
}
