/*
 * Builds the link to one revision of a project's repository. When the internal code browser is
 * enabled and metadata is found under the project name, it returns the code browser base URL
 * joined with the repository path and a commits query on the revision. Otherwise it defers to
 * gitilesRevLinkProvider.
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
    if (!repoData.isPresent()) {
      return gitilesRevLinkProvider.get(project, rev);
    }

    // For example, base B, path p/r and revision abc give B/p/r/commits?treeId=abc; rev is
    // appended as given, without URL encoding.
    return new StringBuilder(urlProvider.get())
        .append('/')
        .append(repoData.get().getPath())
        .append("/commits?treeId=")
        .append(rev)
        .toString();
  }
}
