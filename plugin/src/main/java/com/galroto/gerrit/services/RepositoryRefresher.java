/*
 * Syncs one repository, identified by the assisted repoId, from TeamForge into the local server.
 * doRun wraps call in a retryer, so each attempt repeats the whole sequence. That sequence fetches
 * the repository data and skips it unless it belongs to the configured external system. It then
 * optionally invalidates related caches, creates the repository, updates it, and refreshes its LFS
 * and webhook configuration, in that order. The shouldCleanCaches flag is read by call and passed
 * on to the updater, so it must be set before the service runs.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.caches.UserMembershipsCache;
import com.galroto.gerrit.caches.UserProjectsListCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.lfs.LfsConfigRefresher;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.providers.RepositoryDataProvider;
import com.galroto.gerrit.providers.RepositoryDataProviderProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.webhooks.WebhooksConfigRefresher;
import com.galroto.gerrit.workers.RepositoryCreator;
import com.galroto.gerrit.workers.RepositoryUpdater;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves repository info from TF and creates and/or updates the local repository and its
 * configuration.
 *
 */
class RepositoryRefresher extends SyncService implements Callable<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryRefresher.class);

    // Retry when LOCK_FAILURE exception occurs. Wait 2.5 secs between retries.
    private static final Predicate<Throwable> LOCK_FAILURE = new Predicate<Throwable>() {
      @Override
      public boolean apply(Throwable e) {
        // Matching uses only the message text, so an IOException with a null message, or any other
        // exception type, ends retrying at once.
        return (e instanceof IOException) && e.getMessage() != null
            && e.getMessage().contains("LOCK_FAILURE");
      }
    };

    private final String repoId;
    private final String externalSystemId;
    private final TeamForgeProjectCache projectCache;
    private final UserMembershipsCache membershipCache;
    private final RepoDataToRepoNameConverter converter;
    private final UserProjectsListCache userProjectsListCache;
    private final Provider<RepositoryCreator> projectCreator;
    private final Provider<RepositoryUpdater> projectUpdater;
    private final Provider<CachedRepoDataProvider> repoCacheProvider;
    private final RepositoryDataProviderProvider tfRepositoryDataProvider;
    private final LfsConfigRefresher lfsRefresher;
    private final WebhooksConfigRefresher webhooksRefresher;
    /**
     * Defaults to true; a caller wanting a sync without cache invalidation must call
     * shouldCleanCaches(false) before the run, since call reads it on every attempt.
     */
    private boolean shouldCleanCaches = true;

    @Inject
    RepositoryRefresher(
        UserMembershipsCache membershipCache,
        TeamForgeProjectCache projectCache,
        Provider<RepositoryCreator> projectCreator,
        Provider<RepositoryUpdater> projectUpdater,
        Provider<CachedRepoDataProvider> repoCacheProvider,
        RepoDataToRepoNameConverter converter,
        UserProjectsListCache userProjectsListCache,
        RepositoryDataProviderProvider tfRepositoryDataProvider,
        LfsConfigRefresher lfsRefresher,
        WebhooksConfigRefresher webhooksRefresher,
        @TeamForgeExternalSystemId String externalSystemId,
        @Assisted String repoId) {
      this.userProjectsListCache = userProjectsListCache;
      this.tfRepositoryDataProvider = tfRepositoryDataProvider;
      this.lfsRefresher = lfsRefresher;
      this.webhooksRefresher = webhooksRefresher;
      this.repoId = repoId;
      this.converter = converter;
      this.projectCreator = projectCreator;
      this.projectUpdater = projectUpdater;
      this.membershipCache = membershipCache;
      this.externalSystemId = externalSystemId;
      this.projectCache = projectCache;
      this.repoCacheProvider = repoCacheProvider;
    }

    public void shouldCleanCaches(boolean status) {
      shouldCleanCaches = status;
    }

    @Override
    protected String serviceName() {
      return "RefreshRepo " + repoId;
    }

    @Override
    protected void doRun() throws Exception {
      try {
        // Up to four attempts with a fixed 2500 ms pause, so a persistent lock failure costs three
        // waits (7.5 s) before giving up. Passing this runs call on each attempt.
        RetryerBuilder.<Void>newBuilder()
            .retryIfException(LOCK_FAILURE).withWaitStrategy(WaitStrategies.fixedWait(2500, TimeUnit.MILLISECONDS))
            .withStopStrategy(StopStrategies.stopAfterAttempt(4))
            .build().call(this);
      } catch (Exception e) {
        // Whatever the retryer finally throws is logged by message only and rethrown, so the
        // caller still sees the failure.
        LOG.error("Error updating repository: {}", e.getMessage());
        throw e;
      }
    }

    @Override
    public Void call() throws Exception {
      Response<RepositoryData> repoDataResp = tfRepositoryDataProvider.get().get(repoId);
      // An empty payload means there is nothing to sync; call then returns without touching caches
      // or the repository.
      if (repoDataResp.payload().isPresent()) {
        RepositoryData repoData = repoDataResp.payload().get();
        // sync only if repo project belongs to external system
        if (externalSystemId.equals(repoData.getSystemId())) {
          // Membership and user project caches are cleared entirely, while the repo and project
          // caches drop only this repository's and its project's entries; a retry clears them
          // again because the whole call repeats.
          if (shouldCleanCaches) {
            membershipCache.invalidateAll();
            userProjectsListCache.invalidateAll();
            repoCacheProvider.get().invalidate(repoId);
            projectCache.invalidate(repoData.getProjectId());
          }
          // The local repository name is derived once from the TeamForge data and used as the key
          // for every following step.
          String repoName = converter.apply(repoData);
          // Creation runs before update on every sync; creator and updater are obtained fresh from
          // their providers on each call.
          projectCreator.get().create(repoName, repoData);
          RepositoryUpdater repositoryUpdater = projectUpdater.get();
          // The updater gets the same flag, so its own cache clearing follows this run's setting.
          repositoryUpdater.shouldCleanCache(shouldCleanCaches);
          repositoryUpdater.update(repoName, repoData);
          lfsRefresher.refreshConfiguration(repoName, repoData);
          webhooksRefresher.refreshConfiguration(repoName, repoData);
        }
      }
      return null;
    }

    interface Factory extends SyncService.Factory<RepositoryRefresher> {}
}
