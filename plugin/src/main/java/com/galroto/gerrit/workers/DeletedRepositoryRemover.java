/*
 * Cleans up projects reported as removed. For each name from RemovedProjectProvider that
 * ProjectCache still returns state for, it runs AccessSectionCleaner on that state and then evicts
 * the project.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.RemovedProjectProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DeletedRepositoryRemover {

  private final ProjectCache projectCache;
  private final AccessSectionCleaner accessSectionCleaner;
  private final RemovedProjectProvider removedProjectProvider;
  
  @Inject
  DeletedRepositoryRemover(ProjectCache projectCache,
      AccessSectionCleaner accessSectionCleaner,
      RemovedProjectProvider removedProjectProvider) {
    this.projectCache = projectCache;
    this.accessSectionCleaner = accessSectionCleaner;
    this.removedProjectProvider = removedProjectProvider;
  }

  public void removeAllDeleted() {
    Iterable<Project.NameKey> removedRepos = removedProjectProvider.get();
    for (Project.NameKey removed: removedRepos) {
      ProjectState state = projectCache.get(removed);
      // Names with no cached state are skipped. Eviction follows cleaning, so later lookups do not
      // get the state that was read before cleaning.
      if (state != null) {
        accessSectionCleaner.clean(state);
        projectCache.evict(state.getProject());
      }
    }
  }
}
