/*
 * Builds the browse link for a repository. It uses the internal code browser when that is enabled
 * and the project has TeamForge repository data, and the Gitiles link otherwise.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

public class RepositoryLinkProvider {
    private final TeamForgeScmAdapterParametersCache scmParams;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final CodeBrowserUrlProvider urlProvider;
    private final GitilesRepositoryLinkProvider gitilesRepoLinkProvider;

    @Inject
    RepositoryLinkProvider(TeamForgeScmAdapterParametersCache scmParams,
                                           TeamForgeExtendedRepositoryDataProvider repoDataProvider,
                                           CodeBrowserUrlProvider urlProvider,
                                           GitilesRepositoryLinkProvider gitilesRepoLinkProvider) {
        this.scmParams = scmParams;
        this.repoDataProvider = repoDataProvider;
        this.urlProvider = urlProvider;
        this.gitilesRepoLinkProvider = gitilesRepoLinkProvider;
    }

    public String get(Project.NameKey project) {
        // The setting is read on each call, so a change in the cached parameters applies to the
        // next link.
        if (!scmParams.isUseInternalCodeBrowser()) {
            return gitilesRepoLinkProvider.get(project);
        }
        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(project.get());
        // Without repository data there is no path to build from, so the Gitiles link is used.
        if (!repoData.isPresent()) {
            return gitilesRepoLinkProvider.get(project);
        }
        // Example: base URL B and repository path P give B/P/tree.
        return new StringBuilder(urlProvider.get())
                .append('/').append(repoData.get().getPath()).append("/tree")
                .toString();
    }
}
