/*
 * Refreshes one TeamForge project, named by the assisted projectId. A run drops the project from
 * the project cache and refreshes its webhooks configuration. When the access level has changed,
 * it queues a refresh for each of the project's repositories that belongs to this external system
 * and then reloads the cached level. Last, it asks the hierarchy parent provider for the project.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.caches.ProjectAccessLevelCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.schedulers.RefreshRepositoryScheduler;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.galroto.gerrit.webhooks.WebhooksConfigRefresher;
import com.galroto.gerrit.workers.HierarchyParentRepoProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProjectRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory.getLogger(ProjectRefresher.class);

  private final ScmSoap scmSoap;
  private final TeamForgeProjectCache tfProjects;
  private final ProjectAccessLevelCache accessLevelCache;
  private final HierarchyParentRepoProvider projectRepoProvider;
  private final Provider<CachedRepoDataProvider> repoCacheProvider;
  private final Provider<RefreshRepositoryScheduler> repoRefresherProvider;
  private final WebhooksConfigRefresher webhooksRefresher;
  private final String systemId;
  private final boolean supportedSiteWideRoles;
  private final boolean supportedDefaultAccessPermissions;
  private final String projectId;

  interface Factory extends SyncService.Factory<ProjectRefresher> {
  }

  @Inject
  ProjectRefresher(ScmSoap scmSoap, TeamForgeProjectCache tfProjects,
                   ProjectAccessLevelCache accessLevelCache,
                   HierarchyParentRepoProvider projectRepoProvider,
                   Provider<CachedRepoDataProvider> repoCacheProvider,
                   Provider<RefreshRepositoryScheduler> repoRefresherProvider,
                   WebhooksConfigRefresher webhooksRefresher,
                   @TeamForgeExternalSystemId String systemId,
                   @TeamForgeSupportSiteWideRoles boolean supportedSiteWideRoles,
                   @TeamForgeSupportDefaultAccessPermission boolean supportedDefaultAccessPermissions,
                   @Assisted String projectId) {
    this.scmSoap = scmSoap;
    this.tfProjects = tfProjects;
    this.accessLevelCache = accessLevelCache;
    this.projectRepoProvider = projectRepoProvider;
    this.repoCacheProvider = repoCacheProvider;
    this.webhooksRefresher = webhooksRefresher;
    this.systemId = systemId;
    this.repoRefresherProvider = repoRefresherProvider;
    this.supportedSiteWideRoles = supportedSiteWideRoles;
    this.supportedDefaultAccessPermissions = supportedDefaultAccessPermissions;
    this.projectId = projectId;
  }

  @Override
  protected String serviceName() {
    return "RefreshProject " + this.projectId;
  }

  @Override
  protected void doRun() throws Exception {
    LOG.info("Refresh project: {}", this.projectId);
    // Invalidated first, so any later read of this project, such as the access level lookup, is
    // made without the old cached entry.
    this.tfProjects.invalidate(this.projectId);
    this.webhooksRefresher.refreshConfiguration(this.projectId);
    // The check compares against the cached level, so it has to happen before the load below
    // replaces that value.
    if (accessLevelWasModified()) {
      refreshAllProjectRepositories();
      // Reloads the level so the next run compares against the current one, not the old one.
      this.accessLevelCache.load(this.projectId); // force renewal
    }
    // The result is discarded; the lookup is made only for its effect on the provider.
    this.projectRepoProvider.get(this.projectId);
  }

  private boolean accessLevelWasModified() {
    // With neither site-wide roles nor default access permissions supported, access levels never
    // count as changed and no repositories are refreshed.
    if (!this.supportedSiteWideRoles && !this.supportedDefaultAccessPermissions)
      return false;
    Optional<AccessLevel> cachedLevel = this.accessLevelCache.get(this.projectId);
    if (cachedLevel.isPresent()) {
      Response<AccessLevel> newLevel = this.tfProjects.getAccessLevel(this.projectId);
      // A change counts only when the fresh level arrives and differs from the cached one: cached
      // X with fresh Y gives true, while a failed fetch gives false and leaves the cache as it
      // was.
      return newLevel.payload().isPresent() && cachedLevel.get() != newLevel.payload().get();
    }
    // With nothing cached there is no level to compare, so the project is treated as changed and
    // all its repositories are queued.
    return true; // not in the cache
  }

  private void refreshAllProjectRepositories() {
    Response<RepositorySoapList> repositories = this.scmSoap.getRepositoryListForProject(this.projectId);
    // On an exception, or when the list has no payload, no repository is queued.
    if (repositories.exception().isPresent()) {
      Response.logError(LOG, repositories, "Exception was thrown while repositories list was retrieved for project {}", this.projectId);
    } else if (repositories.payload().isPresent()) {
      CachedRepoDataProvider repoDataProvider = this.repoCacheProvider.get();
      RefreshRepositoryScheduler refreshRefresher = this.repoRefresherProvider.get();
      RepositorySoapList repositorySoapList = repositories.payload().get();
      for (RepositorySoapRow repoRow : repositorySoapList.getDataRows()) {
        Response<RepositoryData> repoData = repoDataProvider.get(repoRow.getId());
        // Repositories whose data cannot be fetched, or that belong to another external system,
        // are skipped; the others are queued by id on the repository refresh scheduler.
        if (repoData.payload().isPresent() && this.systemId.equals(repoData.payload().get().getSystemId()))
          refreshRefresher.enqueue(repoRow.getId());
      }
    }
  }
}
