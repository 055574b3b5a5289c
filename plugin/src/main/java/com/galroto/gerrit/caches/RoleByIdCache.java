/*
 * Finds one role's data within a project by scanning the project's role rows from
 * RolesAndDefaultAccessCache; it keeps no cache of its own.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import javax.annotation.Nullable;

@Singleton
public class RoleByIdCache {
  /**
   * The provider is resolved on each get call, not at construction.
   */
  private final Provider<RolesAndDefaultAccessCache> roleRowsCache;

  @Inject
  RoleByIdCache(Provider<RolesAndDefaultAccessCache> roleRowsCache) {
    this.roleRowsCache = roleRowsCache;
  }

  public Response<TeamForgeRoleData> get(String projectId, final String roleId) {
    Response<Iterable<TeamForgeRoleData>> roleDatas = roleRowsCache.get().get(projectId);
    if (roleDatas.payload().isPresent()) {
      // The first row whose id equals roleId wins; when none matches the payload is absent, while
      // a failed row lookup passes its exception through.
      Optional<TeamForgeRoleData> roleRow =
          Iterables.tryFind(
              roleDatas.payload().get(),
              new Predicate<TeamForgeRoleData>() {
                @Override
                public boolean apply(@Nullable TeamForgeRoleData input) {
                  // Null rows are skipped.
                  return input != null && roleId.equals(input.getId());
                }
              });
      return new Response<TeamForgeRoleData>(roleRow);
    } else if (roleDatas.exception().isPresent()) {
      return new Response<TeamForgeRoleData>(roleDatas.exception().get());
    } else {
      return new Response<TeamForgeRoleData>(Optional.<TeamForgeRoleData>absent());
    }
  }
}
