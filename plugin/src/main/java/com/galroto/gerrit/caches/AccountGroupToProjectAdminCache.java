/*
 * Maps a project role group to a set of project admin group UUIDs, memoized per role id. On the
 * first lookup for a role, it asks ProjectAdminRolesCache for the project ids and turns each one
 * into a project admin UUID. invalidate and invalidateAll drop memoized sets so the next get
 * rebuilds them.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For a project role group, the project admin groups of the projects where that role is a project
 * admin role (from ProjectAdminRolesCache), by role id.
 */
@Singleton
public class AccountGroupToProjectAdminCache {
  /**
   * Held as a Provider, so ProjectAdminRolesCache is resolved only when a role's set is first
   * computed.
   */
  private final Provider<ProjectAdminRolesCache> adminRolesCache;
  /**
   * Keyed by TeamForge role id. The values are immutable sets, so callers cannot change what is
   * cached.
   */
  private final Map<String, Set<AccountGroup.UUID>> adminGroups = new ConcurrentHashMap<>();

  @Inject
  AccountGroupToProjectAdminCache(Provider<ProjectAdminRolesCache> adminRolesCache) {
    this.adminRolesCache = adminRolesCache;
  }

  /**
   * Empty for a group that is not a project role.
   */
  public Set<AccountGroup.UUID> get(AccountGroup.UUID roleGroup) {
    if (!AccountGroupUtil.isProjectRole(roleGroup)) {
      return Collections.emptySet();
    }
    String roleId = AccountGroupUtil.getTeamForgeRoleUUID(roleGroup).getRoleId();
    // The set is computed once per role id and reused. For example, if the role is an admin role
    // in projects p1 and p2, the result is {newProjectAdminUUID("p1"), newProjectAdminUUID("p2")}.
    return adminGroups.computeIfAbsent(roleId, id -> {
      ImmutableSet.Builder<AccountGroup.UUID> groups = ImmutableSet.builder();
      for (String projectId : adminRolesCache.get().get(id)) {
        groups.add(AccountGroupUtil.newProjectAdminUUID(projectId));
      }
      return groups.build();
    });
  }

  public void invalidate(String projectId, String roleId) {
    // Only the entry for roleId is removed, and the next get for that role recomputes it.
    adminGroups.remove(roleId);
  }

  public void invalidateAll() {
    adminGroups.clear();
  }
}
