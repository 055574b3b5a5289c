/*
 * Suggests the virtual non-restricted users group when a typed name could match it. suggest() runs
 * a chain of checks: the feature flag, the name match, a resolvable project id and a known access
 * level. It returns the one-entry NON_RESTRICTED_GROUP_SET only when the project's level is PUBLIC
 * or GATED, and an empty set when any check fails.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Sets;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeNonRestrictedGroupSuggester {

  /**
   * Lower-cased once here so that suggest() can match without regard to case.
   */
  private static final String NON_RESTRICTED_ROLE_NAME =
      AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName().toLowerCase();

  /**
   * suggest() returns this same HashSet instance on every successful call, so a change a caller
   * makes to the result is seen by later calls.
   */
  static final Set<GroupReference> NON_RESTRICTED_GROUP_SET =
      Sets.newHashSet(new GroupReference(
          AccountGroupUtil.newNonRestrictedUsersUUID(),
          AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName()));

  private final TeamForgeProjectCache teamForgeProjectCache;
  private final GerritProjectToRepositoryDataConverter projToRepoConverter;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  TeamForgeNonRestrictedGroupSuggester(
      TeamForgeProjectCache teamForgeProjectCache,
      GerritProjectToRepositoryDataConverter projToRepoConverter,
      @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
    this.teamForgeProjectCache = teamForgeProjectCache;
    this.projToRepoConverter = projToRepoConverter;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  public Collection<GroupReference> suggest(String name, Project project) {
    if (!supportDefaultAccessPermissions) {
      return Collections.emptySet();
    }
    String nameInLowerCase = name.toLowerCase();
    // This is a substring match, not a prefix match: the typed name may appear anywhere in the
    // role name, and an empty name always matches.
    if (!NON_RESTRICTED_ROLE_NAME.contains(nameInLowerCase)) {
      return Collections.emptySet();
    }
    String projectId = getTeamForgeProjectId(project);
    if (projectId == null) {
      return Collections.emptySet();
    }
    Response<AccessLevel> levelResp = teamForgeProjectCache.getAccessLevel(projectId);
    if (!levelResp.payload().isPresent()) {
      return Collections.emptySet();
    }
    AccessLevel level = levelResp.payload().get();
    // Any level other than PUBLIC or GATED yields no suggestion.
    if (!(AccessLevel.PUBLIC.equals(level) || AccessLevel.GATED.equals(level))) {
      return Collections.emptySet();
    }
    return NON_RESTRICTED_GROUP_SET;
  }

  /**
   * A parent project carries the id in its name after the "TF-Projects/" prefix, so
   * TF-Projects/abc gives abc. Other projects are resolved through the converter and give null
   * when it has no payload.
   */
  private String getTeamForgeProjectId(Project project) {
    if (project == null) {
      return null;
    }
    if (new IsParentProject().test(project.getNameKey())) {
      String name = project.getName();
      return name.substring("TF-Projects/".length(), name.length());
    } else {
      Response<RepositoryData> repoData = projToRepoConverter.convert(project);
      if (!repoData.payload().isPresent()) {
        return null;
      }
      return repoData.payload().get().getProjectId();
    }
  }
}
