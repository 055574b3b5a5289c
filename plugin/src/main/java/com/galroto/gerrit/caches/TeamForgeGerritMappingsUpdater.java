/*
 * Supplies the filter and the action for AbstractTeamForgeGerritMappingsUpdater, passing file
 * paths, the repository provider and the access right reader up to it. A ref change matters only
 * when the project is TeamForge-managed and IsMetaRef accepts the ref name. For such a change, the
 * project's cached repository category is invalidated.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.FilePaths;
import com.galroto.gerrit.common.AbstractTeamForgeGerritMappingsUpdater;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.repository.browser.rest.RepoCategoryProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeGerritMappingsUpdater extends AbstractTeamForgeGerritMappingsUpdater {
  private final IsMetaRef isMetaRef;
  private final IsTeamForgeManagedProject isTFProject;
  private final RepoCategoryProvider repoCategoryProvider;

  @Inject
  protected TeamForgeGerritMappingsUpdater(IsMetaRef isMetaRef,
      IsTeamForgeManagedProject isTFProject, FilePaths filePaths, GitRepositoryProvider repoProvider,
      RepoCategoryProvider repoCategoryProvider, AccessRightReader accessRightReader) {
    super(filePaths, repoProvider, accessRightReader);
    this.isMetaRef = isMetaRef;
    this.isTFProject = isTFProject;
    this.repoCategoryProvider = repoCategoryProvider;
  }

  @Override
  protected boolean isNotInteresting(Project.NameKey project, String refName) {
    // Returns true, meaning skip, when either check fails. For example, a meta ref in a project
    // that is not managed is skipped.
    return !isTFProject.test(project) || !isMetaRef.test(refName);
  }

  @Override
  protected void doUpdate(Project.NameKey project) {
    // This only invalidates the project's entry in RepoCategoryProvider and does not compute a new
    // category here.
    repoCategoryProvider.invalidate(project);
  }
}
