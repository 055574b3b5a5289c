/*
 * Resolves the Gerrit parent project of a TeamForge repository. Whenever a real parent cannot be
 * used, it falls back to the managed project from TeamForgeManagedProjectsProvider. The repository
 * name comes from RepoNameCache, or from RepoDataToRepoNameConverter on a miss. That name is then
 * resolved through ProjectCache twice: once for the repository and once for its parent.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GerritParentRepositoryProvider {

  private static final Logger LOG = LoggerFactory.getLogger(GerritParentRepositoryProvider.class);
  private final RepoNameCache repoNameCache;
  private final RepoDataToRepoNameConverter converter;
  private final ProjectCache projectCache;
  private final TeamForgeManagedProjectsProvider managedProjectProvider;
  private final AllProjectsNameProvider allProjectName;

  @Inject
  public GerritParentRepositoryProvider(RepoNameCache repoNameCache, RepoDataToRepoNameConverter converter,
      ProjectCache projectCache, TeamForgeManagedProjectsProvider managedProjectProvider,
      AllProjectsNameProvider allProjectName) {
    this.repoNameCache = repoNameCache;
    this.converter = converter;
    this.projectCache = projectCache;
    this.managedProjectProvider = managedProjectProvider;
    this.allProjectName = allProjectName;
  }

  public Project get(RepositoryData repoData) {
    Optional<String> repoName = repoNameCache.get(repoData.getId());
    if (!repoName.isPresent()) {
      LOG.info("There is no repoName for repository {} in cache. Falling back to getting repoName from path", repoData.getId());
      // On a cache miss, the converter's result is used as is and is not stored back in
      // RepoNameCache here.
      repoName = Optional.of(converter.apply(repoData));
    }

    ProjectState state = projectCache.get(new Project.NameKey(repoName.get()));
    // A repository with no state in ProjectCache cannot name a parent, so the managed project is
    // returned.
    if (state == null) {
      return managedProjectProvider.get().getProject();
    }
    Project.NameKey parent = state.getProject().getParent();
    // A null parent and All-Projects as parent both mean there is no project-level parent, so the
    // managed project is used again. For example, a repository whose parent is All-Projects gets
    // the managed project.
    if (parent == null || allProjectName.get().equals(parent)) {
      return managedProjectProvider.get().getProject();
    }
    ProjectState parentState = projectCache.get(parent);
    // A parent name unknown to the cache is logged as an error before falling back.
    if (parentState == null) {
      LOG.error("Project hierarchy is broken. Repository {} parent {} refers to not existing "
          + "repository. Falling back to managed project.", repoName.get(), parent);
      return managedProjectProvider.get().getProject();
    }
    return parentState.getProject();
  }
}
