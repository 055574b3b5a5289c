/*
 * Lists the Gerrit projects that have no counterpart in TeamForge's repository list for this
 * external system and are not otherwise exempt. get asks ScmSoap for the list and turns it into
 * names with RepoToRepoNameConverter. It then filters every project in ProjectCache with a
 * predicate built from the injected checks.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.converters.RepoToRepoNameConverter;
import com.galroto.gerrit.predicates.ContainsProjectName;
import com.galroto.gerrit.predicates.IsAllProject;
import com.galroto.gerrit.predicates.IsAllUsers;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsRemovedParentProject;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.collect.Streams;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Singleton
public class RemovedProjectProvider {

  private final ScmSoap scmSoap;
  private final ProjectCache projectCache;
  private final IsAllProject isAllProject;
  private final IsAllUsers isAllUsers;
  private final IsParentProject isParentProject;
  private final IsRemovedParentProject isRemovedParentProject;
  private final RepoToRepoNameConverter repoToNameConverter;
  private final IsTeamForgeManagedProject isTeamForgeManagedProject;

  @Inject
  RemovedProjectProvider(final ScmSoap scmSoap,
                         final ProjectCache projectCache,
                         final IsAllProject isAllProject,
                         final IsAllUsers isAllUsers,
                         final IsParentProject isParentProject,
                         final IsRemovedParentProject isRemovedParentProject,
                         final IsTeamForgeManagedProject isTeamForgeManagedProject,
                         final RepoToRepoNameConverter repoToNameConverter) {
    this.scmSoap = scmSoap;
    this.projectCache = projectCache;
    this.isAllProject = isAllProject;
    this.isAllUsers = isAllUsers;
    this.isParentProject = isParentProject;
    this.isRemovedParentProject = isRemovedParentProject;
    this.isTeamForgeManagedProject = isTeamForgeManagedProject;
    this.repoToNameConverter = repoToNameConverter;
  }

  public Iterable<Project.NameKey> get() {
    final Response<RepositorySoapList> repoListOpt =
        scmSoap.getRepositoryListForExternalSystem();
    // An absent payload yields an empty result; without this check, the payload().get() call below
    // would throw.
    if (!repoListOpt.payload().isPresent()) {
      return Collections.emptySet();
    }

    final ContainsProjectName containsProjectName = new ContainsProjectName(
        repoToNameConverter.apply(repoListOpt.payload().get()));
    final Predicate<Project.NameKey> predicate = new Predicate<Project.NameKey>() {
      @Override
      public boolean test(final Project.NameKey name) {
        // A project is picked whenever isRemovedParentProject matches, whatever the other checks
        // say. Otherwise it must be missing from the TeamForge names and fail all four of
        // isAllProject, isAllUsers, isParentProject and isTeamForgeManagedProject. Example: a
        // project absent from the list that matches isParentProject is left out, unless
        // isRemovedParentProject also matches.
        return isRemovedParentProject.test(name) || (!containsProjectName.test(name)
          && !isAllProject.test(name) && !isAllUsers.test(name)
          && !isParentProject.test(name)
          && !isTeamForgeManagedProject.test(name));
      }
    };
    // Collects into a new list, so the result reflects the cache contents at the moment of this
    // call.
    return Streams.stream(projectCache.all()).filter(predicate)
        .collect(Collectors.toList());
  }
}
