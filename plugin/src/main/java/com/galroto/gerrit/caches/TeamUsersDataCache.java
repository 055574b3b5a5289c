/*
 * For each team id, fetches the team members' rows through TeamSoap.getTeamMembersDataList and
 * copies each row into a UserSoapDO. The result is cached as a map from username to that object,
 * wrapped in a Response. An error from the call is passed on with the same exception. A missing
 * payload or missing row array gives an empty response. TeamsCache invalidates entries here by
 * team id.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.TeamSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@Singleton
public class TeamUsersDataCache extends
    AbstractResponseCache<String, Map<String, UserSoapDO>> {
  private static final String CACHE_NAME = "team_users";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.
      module(CACHE_NAME, String.class,
      new TypeLiteral<Response<Map<String, UserSoapDO>>>(){},
          TeamUsersDataCacheLoader.class);

  @Inject
  TeamUsersDataCache(@Named(CACHE_NAME) LoadingCache<String, Response
      <Map<String, UserSoapDO>>> cache) {
    super(TeamUsersDataCache.class, cache);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  public void invalidate(String key) {
    cache.invalidate(key);
  }

  static class TeamUsersDataCacheLoader extends CacheLoader<String,
      Response<Map<String, UserSoapDO>>> {
    /**
     * Supplies the map key for each user object; a null input gives a null key.
     */
    private static final Function<UserSoapDO, String> TO_MAP_ENTRY =
        new Function<UserSoapDO, String>() {
      @Override
      public String apply(UserSoapDO input) {
        if (input == null) {
          return null;
        }
        return input.getUsername();
      }
    };
    /**
     * Copies eleven fields from a row into a new UserSoapDO. The row's getUserName feeds
     * setUsername, which TO_MAP_ENTRY later reads as the key.
     */
    private static final Function<UserSoapRow, UserSoapDO> TO_USER_SOAP_DO =
        new Function<UserSoapRow, UserSoapDO>() {
      @Override
      public UserSoapDO apply(UserSoapRow input) {
        if (input == null) {
          return null;
        }
        UserSoapDO userDo = new UserSoapDO();
        userDo.setAlternateEmail1(input.getAlternateEmail1());
        userDo.setAlternateEmail2(input.getAlternateEmail2());
        userDo.setAlternateEmail3(input.getAlternateEmail3());
        userDo.setEmail(input.getEmail());
        userDo.setFullName(input.getFullName());
        userDo.setOrganization(input.getOrganization());
        userDo.setRestrictedUser(input.getRestrictedUser());
        userDo.setStatus(input.getStatus());
        userDo.setSuperUser(input.getSuperUser());
        userDo.setTimeZone(input.getTimeZone());
        userDo.setUsername(input.getUserName());
        return userDo;
      }
    };
    private final TeamSoap soap;

    @Inject
    TeamUsersDataCacheLoader(TeamSoap soap) {
      this.soap = soap;
    }

    @Override
    public Response<Map<String, UserSoapDO>> load(String teamId)
        throws Exception {
      Response<UserSoapList> members =
          soap.getTeamMembersDataList(teamId);
      if (members.payload().isPresent()
          && members.payload().get().getDataRows() != null) {
        // Example: rows for alice and bob give {alice -> copy of alice's row, bob -> copy of bob's
        // row}. Two rows with the same username make Collectors.toMap throw IllegalStateException,
        // which escapes load.
        Map<String, UserSoapDO> userDatas =
            Arrays.stream(
                    members.payload().get().getDataRows())
                .map(TO_USER_SOAP_DO)
                .collect(Collectors.toMap(TO_MAP_ENTRY, u -> u));
        return Response.withPayload(userDatas);
      } else if(members.exception().isPresent()) {
        return Response.toErrorResponseOfType(members);
      } else {
        return new Response<>(Optional.<Map<String, UserSoapDO>>absent());
      }
    }
  }
}
