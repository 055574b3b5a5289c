/*
 * Builds a fresh map from project name keys to repository ids on each get() call, even though the
 * provider is a singleton. Every project in the project cache is tested against the combined
 * predicate. Each project that passes is looked up through the injected repo-id provider by its
 * name string. The resulting Optional values are turned into the returned String map by
 * Optionals.getValues.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.predicates.IsAllProject;
import com.galroto.gerrit.predicates.IsAllUsers;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsRemovedParentProject;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.providers.TeamForgeRepoIdProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Streams;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Singleton
class RepositoryNameToIdProvider implements Provider<Map<Project.NameKey, String>> {

  private final ProjectCache projectCache;
  private final TeamForgeRepoIdProvider repoIdProvider;
  private final Predicate<Project.NameKey> predicate;

  @Inject
  RepositoryNameToIdProvider(ProjectCache projectCache,
                             IsAllProject isAllProject,
                             IsAllUsers isAllUsers,
                             IsParentProject isParentProject,
                             IsRemovedParentProject isRemovedParentProject,
                             IsTeamForgeManagedProject isTeamForgeManagedProject,
                             TeamForgeRepoIdProvider repoProvider) {
    this.projectCache = projectCache;
    this.repoIdProvider = repoProvider;
    // The five checks are OR-ed and then negated, so a project is kept only when none of them
    // matches it; a project matched by isParentProject alone is left out.
    this.predicate =
        isAllProject.or(isAllUsers)
            .or(isParentProject)
            .or(isTeamForgeManagedProject)
            .or(isRemovedParentProject)
            .negate();
  }

  @Override
  public Map<Project.NameKey, String> get() {
    Map<Project.NameKey, Optional<String>> repos =
        Streams.stream(projectCache.all())
            .filter(predicate)
            .collect(Collectors.toMap(r -> r, r -> repoIdProvider.get(r.get())));

    return Optionals.getValues(repos);
  }
}
