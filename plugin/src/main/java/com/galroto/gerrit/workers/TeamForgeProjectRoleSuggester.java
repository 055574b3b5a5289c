/*
 * Routes a role suggestion by project. With no project it falls back to TeamForgeProjectSuggester,
 * which searches the current user's projects. Otherwise it resolves the project id, from the name
 * for parent projects or through the repository converter for others. It then asks
 * TeamForgeProjectRoleForProjectSuggester for that project's roles, and an unresolvable id yields
 * an empty set.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;

@Singleton
class TeamForgeProjectRoleSuggester {

  private final TeamForgeProjectSuggester teamForgeProjectSuggester;
  private final GerritProjectToRepositoryDataConverter projToRepoConverter;
  private final TeamForgeProjectRoleForProjectSuggester projRoleForProjectSuggester;
  private final IsParentProject isParent;

  @Inject
  TeamForgeProjectRoleSuggester(
      TeamForgeProjectSuggester teamForgeProjectSuggester,
      GerritProjectToRepositoryDataConverter projToRepoConverter,
      TeamForgeProjectRoleForProjectSuggester projRoleForProjectSuggester,
      IsParentProject isParent) {
    this.projToRepoConverter = projToRepoConverter;
    this.teamForgeProjectSuggester = teamForgeProjectSuggester;
    this.projRoleForProjectSuggester = projRoleForProjectSuggester;
    this.isParent = isParent;
  }

  Collection<GroupReference> suggest(String prefix, Project project) {
    if (project == null) {
      return teamForgeProjectSuggester.suggest(prefix);
    }
    String projectId = null;
    if (isParent.test(project.getNameKey())) {
      // For a parent project named TF-Projects/abc the id is abc.
      projectId = project.getName().substring("TF-Projects/".length());
    } else {
      Response<RepositoryData> repoData = projToRepoConverter.convert(project);
      // Without a payload projectId stays null, which leads to the empty-set branch below.
      if (repoData.payload().isPresent()) {
        projectId = repoData.payload().get().getProjectId();
      }
    }
    if (projectId != null) {
      // The delegate takes the project id first and the prefix second, the reverse of this
      // method's parameter order.
      return projRoleForProjectSuggester.suggest(projectId, prefix);
    } else {
      return Collections.emptySet();
    }
  }
}
