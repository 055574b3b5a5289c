/*
 * Builds the link to a change's review. Both public overloads reduce a change to a unique change
 * id, the project name and a fallback URL, and then share the package-private get. When the
 * internal code browser is enabled and metadata is found for the project, the link points into the
 * code browser; otherwise the fallback is returned unchanged.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.converters.ToUniqueChangeIdConverter;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.inject.Inject;

public class ReviewLinkProvider {
  private final TeamForgeScmAdapterParametersCache scmParams;
  private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
  private final ToUniqueChangeIdConverter toChangeId;
  private final CodeBrowserUrlProvider urlProvider;
  private final GerritReviewLinkProvider gerritReviewUrlProvider;

  @Inject
  ReviewLinkProvider(TeamForgeScmAdapterParametersCache scmParams,
      TeamForgeExtendedRepositoryDataProvider repoDataProvider,
      ToUniqueChangeIdConverter toChangeId,
      CodeBrowserUrlProvider urlProvider,
      GerritReviewLinkProvider gerritReviewUrlProvider) {
    this.scmParams = scmParams;
    this.repoDataProvider = repoDataProvider;
    this.toChangeId = toChangeId;
    this.urlProvider = urlProvider;
    this.gerritReviewUrlProvider = gerritReviewUrlProvider;
  }

  public String get(Change change) {
    // The review URL is computed up front as the fallback, even when the code browser link ends up
    // being used.
    return get(toChangeId.getChangeId(change),
        change.getProject().get(),
        gerritReviewUrlProvider.get(change));
  }

  public String get(ChangeAttribute change) {
    // A ChangeAttribute already carries its URL, which serves as the fallback.
    return get(toChangeId.getChangeId(change), change.project, change.url);
  }

  String get(String changeKey, String project, String fallbackUrl) {
    if (!scmParams.isUseInternalCodeBrowser()) {
      return fallbackUrl;
    }

    Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(project);
    if (!repoData.isPresent()) {
      return fallbackUrl;
    }

    // For example, base B, path p/r and change key K give B/p/r/reviews/view/K.
    return new StringBuilder(urlProvider.get())
        .append('/')
        .append(repoData.get().getPath())
        .append("/reviews/view/")
        .append(changeKey)
        .toString();
  }
}
