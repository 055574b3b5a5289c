/*
 * Full sync on the master for every repository that TeamForge lists for this integration server. A
 * run fetches that list, prepares new caches, checks the managed projects mapping, refreshes the
 * LFS and webhooks configuration, and refreshes each repository in turn. The new caches are
 * swapped in only when that whole block completes, while cleanUp always runs. Deleted repositories
 * are removed afterwards. Its thread runs at minimum priority.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.caches.CacheMaintainer;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.lfs.LfsConfigRefresher;
import com.galroto.gerrit.providers.TeamForgeGerritMappingProvider;
import com.galroto.gerrit.schedulers.FullSyncPeriodicScheduler;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.galroto.gerrit.webhooks.WebhooksConfigRefresher;
import com.galroto.gerrit.workers.DeletedRepositoryRemover;
import com.galroto.gerrit.workers.TeamForgeManagedProjectsProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MasterFullSync extends SyncService {
  private static final Logger LOG = LoggerFactory.getLogger(MasterFullSync.class);
  private final ScmSoap scmSoap;
  private final CacheMaintainer cacheMantainer;
  private final FullSyncPeriodicScheduler rescheduler;
  private final DeletedRepositoryRemover deletedRepoRemover;
  private final RepositoryRefresher.Factory repoRefresherFactory;
  private final TeamForgeManagedProjectsProvider tfProjects;
  private final Provider<TeamForgeGerritMappingProvider> tfMappings;
  private final LfsConfigRefresher lfsRefresher;
  private final WebhooksConfigRefresher webhooksRefresher;

  @Inject
  MasterFullSync(ScmSoap scmSoap, CacheMaintainer cacheMantainer, FullSyncPeriodicScheduler rescheduler,
      DeletedRepositoryRemover deletedRepoRemover, RepositoryRefresher.Factory refresherFactory,
      TeamForgeManagedProjectsProvider tfProjects, Provider<TeamForgeGerritMappingProvider> tfMappings,
      LfsConfigRefresher lfsRefresher, WebhooksConfigRefresher webhooksRefresher) {
    this.scmSoap = scmSoap;
    this.rescheduler = rescheduler;
    this.cacheMantainer = cacheMantainer;
    this.deletedRepoRemover = deletedRepoRemover;
    this.repoRefresherFactory = refresherFactory;
    this.tfProjects = tfProjects;
    this.tfMappings = tfMappings;
    this.lfsRefresher = lfsRefresher;
    this.webhooksRefresher = webhooksRefresher;
  }

  @Override
  protected void startUp() throws Exception {
    // The base startup runs before the priority is lowered, so it executes at the thread's
    // original priority.
    super.startUp();
    // reduce priority of full sync thread
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  }

  @Override
  protected final String serviceName() {
    return "FullSync";
  }

  @Override
  protected void doRun() throws Exception {
    long start = System.currentTimeMillis();
    Response<RepositorySoapList> repos = this.scmSoap.getRepositoryListForExternalSystem();
    if (repos.isMissing()) {
      LOG.error("Cannot get list of repositories for this integration server. "
              + "Full sync will be rescheduled.");
      // A missing list schedules one more full sync and returns before any cache is prepared.
      rescheduler.scheduleOnce();
      return;
    }
    if (repos.exception().isPresent()) {
      Response.logError(LOG, repos, "Got exception while starting full sync.");
      // A fetch that threw is only logged; unlike a missing list, nothing is rescheduled.
      return;
    }
    // From here on cleanUp in the finally block must always run, which is why the try begins right
    // after this call.
    cacheMantainer.prepareNewCaches();
    RepositorySoapList repositorySoapList = repos.payload().get();
    try {
      // An exception from this check or from either configuration refresh leaves the try early, so
      // the loop and the cache swap are both skipped.
      ensureTfProjects();
      lfsRefresher.refreshConfiguration();
      webhooksRefresher.refreshConfiguration();
      for (RepositorySoapRow repo : repositorySoapList.getDataRows()) {
        String repoId = repo.getId();
        RepositoryRefresher refresher = this.repoRefresherFactory.create(repoId);
        // Errors from a single repository are logged and do not stop the loop or prevent the swap.
        try {
          refresher.doRun();
        } catch (Exception e) {
          logException(repo, e);
        }
      }
      // This is reached only when no exception escapes the try; the caches filled during the loop
      // then replace the old ones.
      cacheMantainer.swapToNewCaches();
    } finally {
      // Runs whether or not the swap happened.
      cacheMantainer.cleanUp();
    }

    // Skipped whenever an exception leaves the try block, because the finally block lets it
    // propagate.
    deletedRepoRemover.removeAllDeleted();

    long delta = System.currentTimeMillis() - start;
    // The duration is whole seconds from integer division, and the count is every listed row,
    // including rows that failed.
    LOG.info("Full sync finished in {}s. Synchronized {} projects.", delta / 1000, repositorySoapList.getDataRows().length);
  }

  /**
   * Looks up the managed projects project's name and asks the mapping provider for it; the return
   * value is discarded, so the call is made only for its side effect.
   */
  private void ensureTfProjects() {
    Project.NameKey tfProjectsName = tfProjects.get().getProject().getNameKey();
    tfMappings.get().get(tfProjectsName);
  }

  private void logException(RepositorySoapRow repo, Exception e) {
    String msg = String
        .format(
            "Got exception during synchronization of %s (%s). Continue with next.",
            repo.getPath(), repo.getId());
    LOG.error(msg, e);
  }
}
