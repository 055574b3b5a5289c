/*
 * Wraps a RepoCategory as a name, a keep-rights flag and an immutable map from operation cluster
 * names to permission mappings, built once in the constructor. A lookup by cluster name falls back
 * to the shared EMPTY mapping, so callers always get a non-null mapping even for clusters the
 * category leaves unset.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.accessrights.AccessRightsGroup;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class TeamForgeRepoCategory {
  private final String name;
  private final boolean keepRightsAddedInGerrit;
  private final Map<String, TeamForgePermissionMapping> mappings;

  public TeamForgeRepoCategory(RepoCategory category) {
    keepRightsAddedInGerrit = getKeepGerritRights(category);

    // ImmutableMap.Builder rejects duplicate keys on build; the five cluster constants all differ,
    // so each is put at most once.
    ImmutableMap.Builder<String, TeamForgePermissionMapping> builder = ImmutableMap.builder();
    putAccessRightsGroup(builder, TeamForgePermissionMapping.SCM_ADMIN, category.getScmAdmin());
    putAccessRightsGroup(builder, TeamForgePermissionMapping.SCM_COMMIT, category.getScmCommitView());
    putAccessRightsGroup(builder, TeamForgePermissionMapping.SCM_DELETE, category.getScmDeleteView());
    putAccessRightsGroup(builder, TeamForgePermissionMapping.SCM_NONE, category.getScmNone());
    putAccessRightsGroup(builder, TeamForgePermissionMapping.SCM_VIEW, category.getScmViewOnly());
    // Clusters whose group was null were skipped, so the map holds between zero and five entries.
    mappings = builder.build();

    name = category.getName();
  }

  public String getName() {
    return name;
  }

  public boolean keepRightsAddedInGerrit() {
    return keepRightsAddedInGerrit;
  }

  /**
   * @param clusterName to find TeamForgePermissionMapping for. It can be on of the constants defined in
   *                    TeamForgePermissionMapping
   * @return TeamForgePermissionMapping which is created based on passed clusterName.
   */
  public TeamForgePermissionMapping getPermissionMapping(String clusterName) {
    // An unknown or unset name, e.g. "scm_foo", returns EMPTY, whose apply yields an empty set
    // because its group is null.
    return (TeamForgePermissionMapping) MapUtils.getObject(mappings, clusterName, TeamForgePermissionMapping.EMPTY);
  }

  private boolean getKeepGerritRights(RepoCategory category) {
    return Boolean.valueOf(category.getKeepRightsAddedInGerrit());
  }

  private void putAccessRightsGroup(ImmutableMap.Builder<String, TeamForgePermissionMapping> builder, String clusterName,
                                    AccessRightsGroup accessRightsGroup) {
    if (accessRightsGroup == null) {
      return;
    }
    builder.put(clusterName, new TeamForgePermissionMapping(accessRightsGroup));
  }
}
