/*
 * Builds the link to a change's review. It points into the internal code browser when that is
 * enabled and the project has TeamForge repository data, and uses a fallback URL otherwise. The
 * two public overloads derive a change key and project name from a Change or a ChangeAttribute and
 * pick the fallback: the Gerrit review link for a Change, and the attribute's own url for a
 * ChangeAttribute.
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
        // The Gerrit link is computed even when the internal browser ends up being used.
        return get(toChangeId.getChangeId(change), change.getProject().get(),
                gerritReviewUrlProvider.get(change));
    }

    public String get(ChangeAttribute change) {
        return get(toChangeId.getChangeId(change), change.project,
                change.url);
    }

    /**
     * Package-private core shared by both overloads; fallbackUrl is returned unchanged whenever
     * the internal browser cannot be used.
     */
    String get(String changeKey, String project, String fallbackUrl) {
        if (!scmParams.isUseInternalCodeBrowser()) {
            return fallbackUrl;
        }
        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(project);
        if (!repoData.isPresent()) {
            return fallbackUrl;
        }
        // Example: base URL B, repository path P and change key K give B/P/reviews/view/K.
        return new StringBuilder(urlProvider.get())
                .append('/').append(repoData.get().getPath())
                .append("/reviews/view/")
                .append(changeKey)
                .toString();
    }
}
