/*
 * Combines two per-project caches into one role list. RoleRowsCache gives the project's own roles
 * and DefaultAccessRoleRowsCache its default access roles, joined in that order. It holds no data
 * itself: get reads both on each call, and invalidation fans out to every cache that role lookups
 * depend on.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The roles that give access to a project's repositories: its project roles followed by its
 * default access permission roles.
 */
@Singleton
public class RolesAndDefaultAccessCache {
  private final RoleRowsCache roleRowsCache;
  private final DefaultAccessRoleRowsCache defaultAccessRoleRowsCache;
  private final DefaultAccessClustersListCache defaultAccessClustersCache;
  private final RoleDataCache roleDataCache;

  @Inject
  RolesAndDefaultAccessCache(RoleRowsCache roleRowsCache,
      DefaultAccessRoleRowsCache defaultAccessRoleRowsCache,
      DefaultAccessClustersListCache defaultAccessClustersCache,
      RoleDataCache roleDataCache) {
    this.roleDataCache = roleDataCache;
    this.roleRowsCache = roleRowsCache;
    this.defaultAccessRoleRowsCache = defaultAccessRoleRowsCache;
    this.defaultAccessClustersCache = defaultAccessClustersCache;
  }

  public Response<Iterable<TeamForgeRoleData>> get(String projectId) {
    // Project roles are read first; if they fail, their error is returned and the default roles
    // are never requested.
    Response<Iterable<TeamForgeRoleData>> roles = roleRowsCache.get(projectId);
    if (!roles.payload().isPresent()) {
      return roles;
    }
    Response<Iterable<TeamForgeRoleData>> defaultRoles = defaultAccessRoleRowsCache.get(projectId);
    if (!defaultRoles.payload().isPresent()) {
      return defaultRoles;
    }
    // Iterables.concat gives a view over both lists without copying. For example, 3 project roles
    // and 2 default roles iterate as 5 items, project roles first.
    return Response.withPayload(
        Iterables.concat(roles.payload().get(), defaultRoles.payload().get()));
  }

  /**
   * RoleDataCache is skipped here because it is keyed by role id, not project id.
   */
  public void invalidate(String projectId) {
    roleRowsCache.invalidate(projectId);
    defaultAccessClustersCache.invalidate(projectId);
    defaultAccessRoleRowsCache.invalidate(projectId);
  }

  public void invalidateAll() {
    // Also clears the role data, which the per-project invalidate cannot target.
    roleDataCache.invalidateAll();
    roleRowsCache.invalidateAll();
    defaultAccessClustersCache.invalidateAll();
    defaultAccessRoleRowsCache.invalidateAll();
  }
}
