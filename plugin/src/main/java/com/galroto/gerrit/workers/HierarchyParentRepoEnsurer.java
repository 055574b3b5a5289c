/*
 * Creates a permissions-only Gerrit project under the managed root project when it is missing, and
 * returns its cached state. get guards the check-then-create sequence with a semaphore that
 * SemaphoreProvider hands out per project name. It creates the project through
 * IntegrationUserPerformCreateProject, using arguments built by createProjectArgs. A creation
 * failure whose message equals RepositoryCreator's repository-exists text counts as success: the
 * cache entry is refreshed and returned.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.CreateProjectArgs;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierarchyParentRepoEnsurer {
  
  private final static Logger LOG = LoggerFactory.getLogger(HierarchyParentRepoEnsurer.class);
  private final ProjectCache projectCache;
  private final SiteAdminUserProvider adminProvider;
  private final TeamForgeManagedProjectsProvider managedProjectProvider;
  private final Provider<IntegrationUserPerformCreateProject> createProject;
  private final SemaphoreProvider semaphoreProvider;
  
  @Inject
  HierarchyParentRepoEnsurer(final ProjectCache projectCache,
                          final SiteAdminUserProvider adminProvider, 
                          final TeamForgeManagedProjectsProvider managedProjectProvider, 
                          final Provider<IntegrationUserPerformCreateProject> createProject, 
                          final SemaphoreProvider semaphoreProvider)
  {
    this.projectCache = projectCache;
    this.adminProvider = adminProvider;
    this.managedProjectProvider = managedProjectProvider;
    this.createProject = createProject;
    this.semaphoreProvider= semaphoreProvider;
  }
  
  /**
   * Returns absent when creation fails for any other reason, or when the cache still yields null
   * after creation or eviction.
   */
  public Optional<ProjectState> get(final String projectName, final String projectDescription){
    final Project.NameKey projNameKey = new Project.NameKey(projectName);
    // The arguments are built before the semaphore is taken, so the managed-project lookup in
    // createProjectArgs runs outside the guarded section.
    final CreateProjectArgs args = createProjectArgs(projectName, projectDescription);
    final Semaphore semaphore = semaphoreProvider.get(projectName);
    // Waiting cannot be cut short by an interrupt, so the release in the finally block always
    // pairs with an acquire that succeeded.
    semaphore.acquireUninterruptibly();
    try{
      // The cache is read inside the guarded section, so a project that another holder of the same
      // semaphore just created is found here and not created a second time.
      Optional<ProjectState> existingProject = Optional.fromNullable(projectCache.get(projNameKey));
      if(existingProject.isPresent()){
        return existingProject;
      }
      createProject.get().createProject(args);
      LOG.info("Parent project {} created", projectName);
      return Optional.fromNullable(projectCache.get(projNameKey));
    }catch(BadRequestException | ResourceConflictException | IOException | ConfigInvalidException e){
      String exceptionMsg = e.getMessage();
      // An exact message match means the repository already exists while the cache missed it;
      // evicting forces the next get to load it.
      if (RepositoryCreator.getRepoExistsMsg(projectName).equals(exceptionMsg)) {
        LOG.debug("Parent project {} already exists.", projectName);
        projectCache.evict(new Project(projNameKey));
        return Optional.fromNullable(projectCache.get(projNameKey));
      }
      final String msg = String.format("Parent project creation failed %s. ", projectName);
      LOG.error(msg, e);
      return Optional.absent();
    } finally {
      semaphore.release();
    }
  }
  
  /**
   * Marks the project as permissions-only, places it under the managed project as controlled by
   * the site admin, and gives it no owner groups.
   */
  private CreateProjectArgs createProjectArgs(final String projectName, final String projectDescription){
    final CreateProjectArgs args = new CreateProjectArgs();
    args.setProjectName(projectName);
    args.permissionsOnly = true;
    args.newParent= managedProjectProvider.get().controlFor(adminProvider.get());
    args.projectDescription = projectDescription ;
    args.ownerIds = Collections.emptyList();
    return args;
  }

}
