/*
 * Caches, per team id, the set of member user names wrapped in a Response. Entries come from the
 * nested loader, which calls TeamSoap.getTeamData, or from put, which TeamsCache's row converter
 * uses to seed members while it loads a project's teams. TeamsCache also invalidates entries here
 * when a team changes.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.team.TeamSoapDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.TeamSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class TeamMembersCache extends
    AbstractResponseCache<String, Iterable<String>> {
  private static final String CACHE_NAME = "team_members";
  /**
   * Untimed binding; this cache has no timeout variant.
   */
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module
      (CACHE_NAME, String.class,
      new TypeLiteral<Response<Iterable<String>>>() {
      }, TeamMembersCacheLoader.class);

  @Inject
  TeamMembersCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<Iterable<String>>>
          cache) {
    super(TeamMembersCache.class, cache);
  }

  /**
   * Overwrites any cached entry for the team, including an error response.
   */
  public void put(String teamId, Response<Iterable<String>> response) {
    cache.put(teamId, response);
  }

  public void invalidate(String key) {
    cache.invalidate(key);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class TeamMembersCacheLoader extends
      CacheLoader<String, Response<Iterable<String>>> {
    private final TeamSoap soap;

    @Inject
    TeamMembersCacheLoader(TeamSoap soap) {
      this.soap = soap;
    }

    @Override
    public Response<Iterable<String>> load(String key)
      throws Exception {
      Response<TeamSoapDO> teamData = soap.getTeamData(key);
      // Names are copied into a HashSet, so ["a","b","a"] becomes {a, b}; duplicates collapse and
      // order is lost.
      if (teamData.payload().isPresent()
          && teamData.payload().get().getMemberUserNames() != null) {
        Iterable<String> members =
            Sets.newHashSet(
              teamData.payload().get().getMemberUserNames());
        return Response.<Iterable<String>>withPayload(members);
      } else if (teamData.exception().isPresent()) {
        return Response.<Iterable<String>>toErrorResponseOfType(
          teamData);
      } else {
        return new Response<>(Optional.<Iterable<String>>absent());
      }
    }
  }
}
