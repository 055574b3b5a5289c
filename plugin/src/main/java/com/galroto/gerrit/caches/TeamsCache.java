/*
 * Caches the list of teams for each project id, loaded from TeamSoap.getTeamListForProject. It
 * keeps three per-team caches, for members, user data and accounts, in step with that list. While
 * loading, each row is converted to TeamData and, as a side effect, its member names are put into
 * TeamMembersCache. When a project entry is removed, the removal listener invalidates the per-team
 * caches of every team in the removed value. invalidate(teamId) and invalidateAll clear the
 * project lists and the dependent caches directly.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.team.TeamSoapList;
import com.galroto.ce.soap60.webservices.team.TeamSoapRow;
import com.galroto.gerrit.converters.TeamData;
import com.galroto.gerrit.converters.TeamDataConverter;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.TeamSoap;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Streams;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.List;

@Singleton
public class TeamsCache extends
    AbstractResponseCache<String, Iterable<TeamData>> {
  static final String CACHE_NAME = "teams";
  private final TeamMembersCache membersCache;
  private final TeamUsersDataCache usersDataCache;
  private final TeamAccountsCache accountsCache;

  /**
   * Both the timed and untimed bindings register TeamsCacheRemovalListener, so dependent cleanup
   * does not depend on the timeout setting.
   */
  private static CacheModule module(long teamsCacheTimeout) {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
            new TypeLiteral<Response<Iterable<TeamData>>>() {},
            TeamsCacheLoader.class, TeamsCacheRemovalListener.class,
            teamsCacheTimeout);
  }

  private static CacheModule module() {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
            new TypeLiteral<Response<Iterable<TeamData>>>() {},
            TeamsCacheLoader.class, TeamsCacheRemovalListener.class);
  }

  public static CacheModule module(Optional<Long> timeout) {
    if (timeout.isPresent()) {
      return module(timeout.get());
    }

    return module();
  }

  @Inject
  TeamsCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<Iterable<TeamData>>>
          cache,
      TeamMembersCache membersCache,
      TeamUsersDataCache usersDataCache,
      TeamAccountsCache accountsCache) {
    super(TeamsCache.class, cache);
    this.membersCache = membersCache;
    this.usersDataCache = usersDataCache;
    this.accountsCache = accountsCache;
  }

  public void invalidate(String teamId) {
    // Entries are keyed by project id: drop the team lists that hold this team.
    cache.asMap().forEach((projectId, teams) -> {
      // Entries without a payload, such as cached error responses, are never dropped here, because
      // their teams cannot be checked.
      if (teams.payload().isPresent()
          && Streams.stream(teams.payload().get()).anyMatch(t -> teamId.equals(t.getTeamId()))) {
        cache.invalidate(projectId);
      }
    });
    // The per-team caches are keyed by team id, so they are cleared whether or not any project
    // list named the team.
    membersCache.invalidate(teamId);
    usersDataCache.invalidate(teamId);
    accountsCache.invalidate(teamId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
    membersCache.invalidateAll();
    usersDataCache.invalidateAll();
    accountsCache.invalidateAll();
  }

  @Override
  public Response<Iterable<TeamData>> get(String key) {
    return super.get(key);
  }

  /**
   * Called by the removal listener with the removed value. For example, a removed list holding
   * teams T1 and T2 triggers six invalidations, three per team. An absent payload has no teams, so
   * nothing is cleared.
   */
  void invalidateDependencies(Response<Iterable<TeamData>> affectedTeams) {
    if (!affectedTeams.payload().isPresent()) {
      return;
    }

    for (TeamData team : affectedTeams.payload().get()) {
      membersCache.invalidate(team.getTeamId());
      usersDataCache.invalidate(team.getTeamId());
      accountsCache.invalidate(team.getTeamId());
    }
  }

  /**
   * Guava Function applied per row during TeamsCacheLoader.load. Besides converting the row, it
   * records the row's members so TeamMembersCache need not call the service for them.
   */
  static class TeamSoapToTeamDataConverter
      implements Function<TeamSoapRow, TeamData> {
    private final TeamMembersCache membersCache;
    private final TeamDataConverter dataConverter;

    @Inject
    TeamSoapToTeamDataConverter(TeamMembersCache membersCache,
        TeamDataConverter dataConverter) {
      this.membersCache = membersCache;
      this.dataConverter = dataConverter;
    }

    @Override
    public TeamData apply(TeamSoapRow input) {
      TeamData team = dataConverter.apply(input);

      // A null name array becomes an absent response; otherwise the names become a set with
      // duplicates removed.
      Optional<Iterable<String>> members =
          Optional.<Iterable<String>>fromNullable(
              input.getMemberUserNames() == null
                  ? null : Sets.newHashSet(input.getMemberUserNames()));
      // Replaces any existing members entry for this team, so the member list from the latest
      // project load wins.
      membersCache.put(team.getTeamId(), new Response<>(members));
      return team;
    }
  }

  static class TeamsCacheLoader
      extends CacheLoader<String, Response<Iterable<TeamData>>> {
    private final TeamSoap soap;
    private final TeamSoapToTeamDataConverter dataConverter;

    @Inject
    TeamsCacheLoader(TeamSoap soap,
        TeamSoapToTeamDataConverter dataConverter) {
      this.soap = soap;
      this.dataConverter = dataConverter;
    }

    @Override
    public Response<Iterable<TeamData>> load(String key) throws Exception {
      Response<TeamSoapList> teamsForProject =
          soap.getTeamListForProject(key);
      if (teamsForProject.payload().isPresent()
          && teamsForProject.payload().get().getDataRows() != null) {
        List<TeamSoapRow> teams =
            Lists.newArrayList(teamsForProject.payload().get().getDataRows());
        // transform is lazy. The toList call below forces every row through the converter inside
        // load, so the members seeding happens now and the cached list is an immutable copy.
        FluentIterable<TeamData> teamDatas =
            FluentIterable.from(teams)
                .transform(dataConverter);
        return Response.withPayload(teamDatas.toList());
      } else if (teamsForProject.exception().isPresent()) {
        return Response.toErrorResponseOfType(teamsForProject);
      } else {
        return new Response<>(Optional.<Iterable<TeamData>>absent());
      }
    }
  }

  /**
   * Receives removal notifications that may come from any cache. It acts only on this plugin's
   * teams cache and then clears the dependent per-team caches for the removed list.
   */
  static class TeamsCacheRemovalListener implements
      CacheRemovalListener<String, Response<Iterable<TeamData>>> {
    private final String cacheName;
    private final TeamsCache teamsCache;

    @Inject
    TeamsCacheRemovalListener(@PluginName String pluginName,
        TeamsCache teamsCache) {
      // Produces "<plugin>.teams", which onRemoval matches against its plugin and cache name
      // arguments joined the same way. Removals from other caches are ignored.
      this.cacheName = String.format("%s.%s", pluginName, CACHE_NAME);
      this.teamsCache = teamsCache;
    }

    @Override
    public void onRemoval(String pluginName, String cacheName,
        RemovalNotification<String, Response<Iterable<TeamData>>> notification
        ) {
      if (this.cacheName.equals(String.format("%s.%s", pluginName, cacheName))) {
        // The removed value, not the key, identifies the teams whose dependent entries must be
        // dropped.
        teamsCache.invalidateDependencies(notification.getValue());
      }
    }
  }
}
