/*
 * Builds and runs a sync of access rights for every repository that TeamForge lists for this
 * integration server. DroppingScheduler calls create, which takes the service from the web
 * injector and ignores its parameter. The service's doRun fetches the repository list once and
 * runs a RepositoryRefresher for each row in turn, with cache cleaning turned off. A missing list
 * triggers a background reschedule, a failed fetch only logs, and a failure in one repository is
 * logged without stopping the rest.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.schedulers.RepositoryRefreshScheduler;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AllTeamForgeRepositoryService implements DroppingScheduler.ServiceFactory {
  private static final Logger LOG = LoggerFactory
      .getLogger(AllTeamForgeRepositoryService.class);

  private final WebEnv syncEnv;

  @Inject
  AllTeamForgeRepositoryService(WebEnv syncEnv) {
    this.syncEnv = syncEnv;
  }

  @Override
  public SyncService create(String param) {
    // The parameter is ignored because the sync always covers the full repository list.
    return syncEnv.webInjector.getInstance(AllTeamForgeRepositorySyncService.class);
  }

  public static class AllTeamForgeRepositorySyncService extends SyncService {

    private final ScmSoap scmSoap;
    private final RepositoryRefresher.Factory repoRefresherFactory;
    private final Provider<RepositoryRefreshScheduler> scheduler;

    @Inject
    AllTeamForgeRepositorySyncService(ScmSoap scmSoap,
        Provider<RepositoryRefreshScheduler> scheduler,
        RepositoryRefresher.Factory repoRefresherFactory) {
      this.scmSoap = scmSoap;
      this.scheduler = scheduler;
      this.repoRefresherFactory = repoRefresherFactory;
    }

    @Override
    public void doRun() {
      long start = System.currentTimeMillis();
      Response<RepositorySoapList> repos = this.scmSoap
          .getRepositoryListForExternalSystem();
      if (repos.isMissing()) {
        LOG.error("Cannot get list of repositories for this integration server. "
                  + "Repository access sync will be rescheduled.");
        // The scheduler is looked up through its Provider only here, when the list could not be
        // fetched at all, and this run ends without touching any repository.
        scheduler.get().rescheduleInBackground();
        return;
      }
      // Unlike a missing list, a fetch that threw is only logged and is not rescheduled.
      if (repos.exception().isPresent()) {
        Response.logError(LOG, repos,
            "Got exception while starting repository access sync.");
        return;
      }
      RepositorySoapList repositorySoapList = repos.payload().get();
      
      for (RepositorySoapRow repo : repositorySoapList.getDataRows()) {
        String repoId = repo.getId();
        RepositoryRefresher refresher = this.repoRefresherFactory
            .create(repoId);
        // Cache cleaning is turned off for every repository in this bulk run.
        refresher.shouldCleanCaches(false);
        try {
          refresher.doRun();
        } catch (Exception e) {
          logException(repo, e);
        }
      }
      long delta = System.currentTimeMillis() - start;
      // The elapsed time uses integer division, so 2500 ms is logged as 2s; the count is every row
      // in the list, including rows whose refresh failed.
      LOG.info("All access rights sync finished in {}s. Synchronized {} projects.",
               delta / 1000, repositorySoapList.getDataRows().length);
    }

    private void logException(RepositorySoapRow repo, Exception e) {
      String msg = String
          .format(
              "Got exception during synchronization of %s (%s). Continue with next.",
              repo.getPath(), repo.getId());
      LOG.error(msg, e);
    }

  }
}
