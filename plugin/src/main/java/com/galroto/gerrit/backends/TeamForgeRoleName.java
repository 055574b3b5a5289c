/*
 * Resolves a role id within a project to that role's name. It reads the project's role rows from
 * the roles cache, keeps the non-null row whose id equals the given role id, and asks the
 * reference-data provider for that row's name. The result is null when the cached response carries
 * no payload or when no row matches.
 */
package com.galroto.gerrit.backends;

import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Streams;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Objects;
import java.util.Optional;

@Singleton
public class TeamForgeRoleName {
  private final RolesAndDefaultAccessCache roleRowsCache;
  private final GroupReferenceDataProvider referenceDataProvider;

  @Inject
  TeamForgeRoleName(RolesAndDefaultAccessCache roleRowsCache,
                    GroupReferenceDataProvider referenceDataProvider) {
    this.roleRowsCache = roleRowsCache;
    this.referenceDataProvider = referenceDataProvider;
  }

  @Nullable
  public String get(String projectId, String roleId) {
    // An empty Optional here covers two cases: the cache returned an error or missing response, or
    // the list simply lacks the id.
    final Optional<TeamForgeRoleData> roleName = getRoleName(projectId, roleId);
    if (!roleName.isPresent()) {
      return null;
    }
      return referenceDataProvider.getName(roleName.get());
  }

  private Optional<TeamForgeRoleData> getRoleName(String projectId, String roleId) {
    Response<Iterable<TeamForgeRoleData>> userRoleList =
        roleRowsCache.get(projectId);
    if (!userRoleList.payload().isPresent()) {
      return Optional.empty();
    }
    // Null rows are skipped rather than failing the stream. If several rows share the id, findAny
    // may return any one of them.
    return Streams.stream(userRoleList.payload().get())
        .filter(r -> r != null && Objects.equals(r.getId(), roleId)).findAny();
  }
}
