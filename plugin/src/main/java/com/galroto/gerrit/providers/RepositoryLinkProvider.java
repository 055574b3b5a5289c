/*
 * Builds the browse link for a project's repository. When the internal code browser is enabled and
 * metadata exists for the project name, the link is the code browser base URL, a slash, the
 * repository path and /tree. In every other case the gitilesRepoLinkProvider link is returned.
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
    if (!scmParams.isUseInternalCodeBrowser()) {
      return gitilesRepoLinkProvider.get(project);
    }

    Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(project.get());
    if (!repoData.isPresent()) {
      return gitilesRepoLinkProvider.get(project);
    }

    // For example, base B and path p/r give B/p/r/tree; the path is appended as stored, with no
    // encoding.
    return new StringBuilder(urlProvider.get())
        .append('/')
        .append(repoData.get().getPath())
        .append("/tree")
        .toString();
  }
}
