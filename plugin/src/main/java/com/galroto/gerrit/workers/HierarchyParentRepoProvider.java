/*
 * Maps an external project id to a Gerrit project named TF-Projects/ followed by the id, creating
 * and configuring it on demand. It falls back to the managed root project when the id is empty,
 * when TeamForgeProjectCache has no path for it, or when the project cannot be ensured. get asks
 * HierarchyParentRepoEnsurer for the project. getProject then resolves the parent by calling get
 * again with the cached parent id, so each ancestor is ensured before
 * ParentRepositoryConfiguratorExecutor configures the child.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

public class HierarchyParentRepoProvider {
  
  public static final String PROJ_PREFIX = "TF-Projects/";
  private final ProjectCache projectCache;
  private final TeamForgeProjectCache tfProjectCache;
  private final ParentRepositoryConfiguratorExecutor repoConfigurator;
  private final HierarchyParentRepoEnsurer repoEnsurer;
  private final TeamForgeManagedProjectsProvider managedProjectProvider;
  
  @Inject
  HierarchyParentRepoProvider(final ProjectCache projectCache,
                           final TeamForgeProjectCache projCache, 
                           final ParentRepositoryConfiguratorExecutor repoConfigurator,
                           final HierarchyParentRepoEnsurer repoEnsurer,
                           final TeamForgeManagedProjectsProvider managedProjectProvider)
  {
    this.projectCache=projectCache;
    this.tfProjectCache=projCache;
    this.repoConfigurator=repoConfigurator;
    this.repoEnsurer=repoEnsurer;
    this.managedProjectProvider=managedProjectProvider;
  }
  
  /**
   * Example: id p2, with a known path and parent id p1, yields TF-Projects/p2 with the path as its
   * description. getProject then calls get(p1); if p1 has no parent, the managed project becomes
   * p1's parent and TF-Projects/p1 becomes p2's.
   */
  public Project get(final String projectId){
    if(Strings.isNullOrEmpty(projectId)){
      return managedProjectProvider.get().getProject();
    }
    final Optional<String> projectPathOpt =tfProjectCache.getProjectPath(projectId);
    if(!projectPathOpt.isPresent()){
      return managedProjectProvider.get().getProject();
    }
    final Optional<String> parentProjectIdOpt =tfProjectCache.getParentProjectId(projectId);
    final String projName = PROJ_PREFIX + projectId;
    Optional<ProjectState> project= repoEnsurer.get(projName, projectPathOpt.get());
    if(!project.isPresent()){
      return managedProjectProvider.get().getProject();
    }
    return getProject(project.get().getProject().getNameKey(), parentProjectIdOpt, projectPathOpt, projectId);
  }
  
    private Project getProject(final Project.NameKey projNameKey,
                               final Optional<String> parentProjectIdOpt,
                               final Optional<String> projectPathOpt, 
                               final String tfProjectId){
      Project project = projectCache.get(projNameKey).getProject();
      Project.NameKey resolvedParentProj = null;
      if (parentProjectIdOpt.isPresent()) {
        // Recursion stops at an ancestor that has no parent id, or whose lookup falls back to the
        // managed project; that fallback then becomes the resolved parent.
        resolvedParentProj = get(parentProjectIdOpt.get()).getNameKey();
      } else {
        resolvedParentProj = managedProjectProvider.get().getProject().getNameKey();
      }
      repoConfigurator.configure(project,resolvedParentProj, projectPathOpt, tfProjectId);
      return project;
    }

}
