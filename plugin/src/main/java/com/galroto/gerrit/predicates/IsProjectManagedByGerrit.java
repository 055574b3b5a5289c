/*
 * Tests whether a repository exists for a TeamForge project by looking up TF-Projects/ plus the
 * given name in the project cache.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsProjectManagedByGerrit implements Predicate<String> {

  private final ProjectCache projectsCache;

  @Inject
  IsProjectManagedByGerrit(ProjectCache projectsCache) {
    this.projectsCache = projectsCache;
  }

  @Override
  public boolean test(String input) {
    Project.NameKey projectNameKey = new Project.NameKey("TF-Projects/" + input);
    // Any non-null cache entry counts as present; e.g. input proj1 checks TF-Projects/proj1.
    return projectsCache.get(projectNameKey) != null;
  }

}
