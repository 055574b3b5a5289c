/*
 * Refreshes one team, given by the assisted teamId, by dropping its TeamsCache entry.
 * RefreshTeamScheduler is the singleton scheduler for these runs. It gets instances through
 * RefreshTeamService, which builds them via Factory.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.annotations.TeamForgeTeamEventsSupported;
import com.galroto.gerrit.caches.TeamsCache;
import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.TeamRefreshRun;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamRefresher extends SyncService {

  @Singleton
  public static class RefreshTeamScheduler extends DroppingScheduler {
    @Inject
    public RefreshTeamScheduler(
        @TeamRefreshRun
        DroppingSchedulerNotifier notifier,
        RefreshTeamService serviceFactory,
        SynchronizersFactory synchronizers
    ) {
      super(notifier, "RefreshTeam", serviceFactory, synchronizers);
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(TeamRefresher.class);

  private final TeamsCache teamsCache;
  private final boolean teamEventsSupported;
  private final String teamId;

  @Inject
  public TeamRefresher(
      TeamsCache teamsCache,
      @TeamForgeTeamEventsSupported
      boolean teamEventsSupported,
      @Assisted
      String teamId
  ) {
    this.teamsCache = teamsCache;
    this.teamEventsSupported = teamEventsSupported;
    this.teamId = teamId;
  }

  @Override
  protected void doRun() throws Exception {
    // When team events are not supported, the run is a no-op and the cache entry is kept.
    if (!teamEventsSupported) {
      return;
    }
    LOG.info("Refreshing team {}", teamId);
    // Only this team's entry is invalidated; other teams stay cached.
    teamsCache.invalidate(teamId);
  }

  @Override
  protected String serviceName() {
    return "RefreshTeam " + teamId;
  }

  @Singleton
  static class RefreshTeamService extends AbstractServiceFactory {
    @Inject
    protected RefreshTeamService(WebEnv syncEnv) {
      super(syncEnv, TeamRefresher.Factory.class);
    }
  }

  interface Factory extends SyncService.Factory<TeamRefresher> {}
}
