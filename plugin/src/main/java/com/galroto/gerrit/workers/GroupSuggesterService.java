/*
 * Collects group suggestions for a name from five TeamForge suggesters and merges them into one
 * result set.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@Singleton
public class GroupSuggesterService {

  private final TeamForgeUserGroupSuggester userGroupSuggester;
  private final TeamForgeSiteAdminsSuggester siteAdminSuggester;
  private final TeamForgeProjectRoleSuggester projectRoleSuggester;
  private final TeamForgeSiteWideRolesSuggester siteWideRoleSuggester;
  private final TeamForgeNonRestrictedGroupSuggester nonRestrictedGoupSuggester;
  
  @Inject
  GroupSuggesterService(
      TeamForgeUserGroupSuggester userGroupSuggester,
      TeamForgeSiteAdminsSuggester siteAdminSuggester,
      TeamForgeProjectRoleSuggester projectRoleSuggester,
      TeamForgeSiteWideRolesSuggester siteWideRoleSuggester,
      TeamForgeNonRestrictedGroupSuggester nonRestrictedGoupSuggester) {
    this.userGroupSuggester = userGroupSuggester;
    this.siteAdminSuggester = siteAdminSuggester;
    this.projectRoleSuggester = projectRoleSuggester;
    this.siteWideRoleSuggester = siteWideRoleSuggester;
    this.nonRestrictedGoupSuggester = nonRestrictedGoupSuggester;
  }

  public Collection<GroupReference> get(String name, Project project) {
    // A HashSet merges the results, so references that are equal under GroupReference.equals
    // appear once even when several suggesters return them. The result has no defined order, and
    // an empty set means no suggester matched.
    Set<GroupReference> result = new HashSet<>();
    result.addAll(userGroupSuggester.suggest(name));
    result.addAll(siteAdminSuggester.suggest(name));
    // The last three suggesters also receive the project, so their results can depend on it. The
    // first two use the name alone.
    result.addAll(projectRoleSuggester.suggest(name, project));
    result.addAll(siteWideRoleSuggester.suggest(name, project));
    result.addAll(nonRestrictedGoupSuggester.suggest(name, project));
    return result;
  }
}
