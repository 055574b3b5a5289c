/*
 * Removes project-role permission rules that belong to another TeamForge project, when hierarchy
 * sync is on. Each section's permissions are replaced by those that pass belongsToProject, via
 * AccessHelper.filterProjectPermissions. Sections rejected by AccessHelper.HAS_PERMISSIONS are
 * then left out of the new returned list.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Singleton
public class DifferentProjectGroupRemover {

  private final boolean syncProjHierarchy;
  
  @Inject
  DifferentProjectGroupRemover(@TeamForgeSyncProjectHierarchy boolean syncProjHierarchy) {
    this.syncProjHierarchy = syncProjHierarchy;
  }

  public Iterable<AccessSection> apply(Iterable<AccessSection> config,
      RepositoryData repoData) {
    if (!syncProjHierarchy) {
      return config;
    }
    final String projectId = repoData.getProjectId();
    final Predicate<PermissionRule> pred = belongsToProject(projectId);
    return Streams.stream(config).map(
        new Function<AccessSection, AccessSection>() {
          @Override
          public AccessSection apply(AccessSection section) {
            // Mutates the section in place, so the input sections change as well as the returned
            // list.
            section.setPermissions(AccessHelper.filterProjectPermissions(pred, section));
            return section;
          }
        })
    .filter(AccessHelper.HAS_PERMISSIONS)
    .collect(Collectors.toList());
  }

  static Predicate<PermissionRule> belongsToProject(final String projectId) {
    return new Predicate<PermissionRule>() {

      @Override
      public boolean test(PermissionRule rule) {
        // Rules without a group are kept, and so are groups that are not project admin, project
        // member or direct project member roles.
        if (rule == null || rule.getGroup() == null) {
          return true;
        }
        AccountGroup.UUID uuid = rule.getGroup().getUUID();
        if (AccountGroupUtil.isProjectAdminRole(uuid)
            || AccountGroupUtil.isProjectMemberRole(uuid)
            || AccountGroupUtil.isDirectProjectMemberRole(uuid)) {
          // Suffix match on the UUID string: with projectId "proj1001", a member role UUID ending
          // in proj1002 is dropped.
          return uuid.get().endsWith(projectId);
        }
        return true;
      }

    };
  }
}
