/*
 * Flags a TF-Projects parent project whose TeamForge project path can no longer be resolved, but
 * only when hierarchy sync is enabled; otherwise nothing counts as removed.
 */
package com.galroto.gerrit.predicates;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

/**
 * The predicate helps to identify nameKeys of project which are removed from TeamForge.
 */
@Singleton
public class IsRemovedParentProject implements Predicate<Project.NameKey> {

  private final IsParentProject isParentProject;

  private final TeamForgeProjectCache projectsCache;

  /**
   * Fixed at injection; when false, test always returns false and the cache is never queried.
   */
  private final boolean syncProjectsHierarchy;

  @Inject
  IsRemovedParentProject(IsParentProject isParentProject,
      TeamForgeProjectCache projectsCache, @TeamForgeSyncProjectHierarchy boolean
      syncProjectsHierarchy) {
    this.isParentProject = isParentProject;
    this.projectsCache = projectsCache;
    this.syncProjectsHierarchy = syncProjectsHierarchy;
  }

  @Override
  public boolean test(Project.NameKey name) {
    if (syncProjectsHierarchy && isParentProject.test(name)) {
      // The TF-Projects/ prefix is stripped to get the TeamForge id: TF-Projects/proj1 looks up
      // proj1, and an absent path means the project was removed.
      Optional<String> projectPath = projectsCache
          .getProjectPath(name.get().substring(
              "TF-Projects/".length()));
      return !projectPath.isPresent();
    } else {
      return false;
    }
  }
}
