/*
 * Builds the TeamForge name and path answer for a Gerrit project. fill wraps the project name in a
 * TfProjectPathResource. fillTfProjectProperties then takes the TeamForge project ID from the
 * project's own name or from its parent's name, looks up the name and path in
 * TeamForgeProjectCache, and formats the path. A missing project state or cache entry ends in a
 * PreconditionFailedException naming the requested project, so callers get both fields set or an
 * error.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.predicates.IsParentProject;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.extensions.restapi.PreconditionFailedException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TfProjectPathControl {

  private static final Logger LOG = LoggerFactory
      .getLogger(TfProjectPathControl.class);
  /**
   * The first %s is the TeamForge project path and the second is the full Gerrit project name;
   * path p and repo r give projects.p/scm.r.
   */
  private static final String REPO_PARENT_PATH = "projects.%s/scm.%s";
  private static final String PROJECT_PARENT_PATH = "projects.%s";
  /**
   * These two empty strings are set together when the project has no parent that passes
   * isParentProject.
   */
  private static final String MAIN_PAGE_PATH = "";
  private static final String NO_TF_PROJECT = "";

  private final ProjectCache projectCache;
  private final TeamForgeProjectCache tfProjectCache;
  private final IsParentProject isParentProject;

  @Inject
  TfProjectPathControl(ProjectCache projectCache,
      TeamForgeProjectCache tfProjectCache,
      IsParentProject isParentProject) {
    this.projectCache = projectCache;
    this.tfProjectCache = tfProjectCache;
    this.isParentProject = isParentProject;
  }

  public Object fill(ProjectResource resource)
      throws PreconditionFailedException {
    TfProjectPathResource result = new TfProjectPathResource(
        resource.getName());
    fillTfProjectProperties(resource.getNameKey(), result);
    return result;
  }

  private void fillTfProjectProperties(Project.NameKey projectName,
      TfProjectPathResource result)
      throws PreconditionFailedException {
    // A project that itself passes isParentProject maps straight to its TeamForge project. Its ID
    // is its name with as many leading characters removed as the prefix has, so TF-Projects/abc
    // gives abc, and its path becomes projects.<path>.
    if (isParentProject.test(projectName)) {
      String tfProjectId = projectName.get().substring(
          "TF-Projects/".length());
      ProjectNameAndPath projectProperties =
          getProjectProperties(tfProjectId, projectName.get());
      result.setTeamForgeProjectName(projectProperties.tfProjectName);
      result.setTeamForgeProjectPath(
          String.format(PROJECT_PARENT_PATH, projectProperties.tfProjectPath));
    } else {
      ProjectState state = projectCache.get(projectName);
      if (state == null) {
        LOG.info("Cannot get state for project: {}", projectName.get());
        // throwError always throws, so state is never null past this point.
        throwError(projectName.get());
      }
      Project.NameKey parentName = state.getProject().getParent();
      // A missing parent, an empty parent name, or a parent that fails the predicate is not an
      // error; the result just gets an empty path and name.
      if (parentName == null || Strings.isNullOrEmpty(parentName.get())
          || !isParentProject.test(parentName)) {
        LOG.debug("Project {} has not TF accessible parent {}",
            projectName.get(), parentName);
        result.setTeamForgeProjectPath(MAIN_PAGE_PATH);
        result.setTeamForgeProjectName(NO_TF_PROJECT);
      } else {
        // The ID comes from the parent here. The child's own name is passed on only for log and
        // error messages and becomes the scm part of the path.
        String tfProjectId = parentName.get().substring(
            "TF-Projects/".length());

        ProjectNameAndPath projectProperties =
            getProjectProperties(tfProjectId, projectName.get());
        result.setTeamForgeProjectName(projectProperties.tfProjectName);
        result.setTeamForgeProjectPath(
            String.format(REPO_PARENT_PATH, projectProperties.tfProjectPath,
                projectName.get()));
      }
    }
  }

  private ProjectNameAndPath getProjectProperties(String tfProjectId,
      String projectName) throws PreconditionFailedException {
    // The path is checked before the name, so a project missing from the cache fails at the first
    // lookup; both misses log the same message.
    Optional<String> projectPath = tfProjectCache.getProjectPath(tfProjectId);
    if (!projectPath.isPresent()) {
      LOG.info("Project repo {} doesn't exist", projectName);
      throwError(projectName);
    }
    Optional<String> tfProjectName =
        tfProjectCache.getProjectName(tfProjectId);
    if (!tfProjectName.isPresent()) {
      LOG.info("Project repo {} doesn't exist", projectName);
      throwError(projectName);
    }
    return new ProjectNameAndPath(tfProjectName.get(), projectPath.get());
  }

  private void throwError(String projectName)
      throws PreconditionFailedException {
    throw new PreconditionFailedException(
        String.format("Getting data for project %s failed!", projectName));
  }

  /**
   * Holds the two cache results together so getProjectProperties can return both from one call.
   */
  private static class ProjectNameAndPath {
    public final String tfProjectName;
    public final String tfProjectPath;

    private ProjectNameAndPath(String tfProjectName, String tfProjectPath) {
      this.tfProjectName = tfProjectName;
      this.tfProjectPath = tfProjectPath;
    }
  }
}
