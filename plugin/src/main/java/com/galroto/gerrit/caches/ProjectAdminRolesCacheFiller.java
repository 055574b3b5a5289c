/*
 * Gates updates to ProjectAdminRolesCache behind the sync-project-hierarchy setting: each public
 * method returns at once when it is off and otherwise passes straight through.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.predicates.IsProjectAdminCluster;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
public class ProjectAdminRolesCacheFiller {
  private final boolean syncProjHierarchy;
  private final ProjectAdminRolesCache cache;
  private final IsProjectAdminCluster isProjAdminRole;

  @Inject
  ProjectAdminRolesCacheFiller(
      ProjectAdminRolesCache cache,
      IsProjectAdminCluster isProjAdminRole,
      @TeamForgeSyncProjectHierarchy boolean syncProjHierarchy) {
    this.cache = cache;
    this.isProjAdminRole = isProjAdminRole;
    this.syncProjHierarchy = syncProjHierarchy;
  }

  public void invalidate(String projectId, String roleId) {
    if (!syncProjHierarchy) return;
    cache.invalidate(projectId, roleId);
  }

  public void invalidateAll() {
    if (!syncProjHierarchy) return;
    cache.invalidateAll();
  }

  /**
   * The role is recorded as a project admin role for the project when at least one of its clusters
   * passes IsProjectAdminCluster; with no match, or an empty array, nothing is added.
   */
  public void fill(String projectId, TeamForgeRoleData role, RoleClusterSoapRow[] clusters) {
    if (!syncProjHierarchy) return;
    if (Arrays.stream(clusters).filter(isProjAdminRole).findAny().isPresent()) {
      cache.append(role, projectId);
    }
  }

  /**
   * Rescans all of the project's role rows rather than one role.
   */
  public void fill(String projectId) {
    if (!syncProjHierarchy) return;
    cache.fill(projectId);
  }
}
