/*
 * Sets up the repository browser's persistent caches on top of PluginCacheInitializer, handing the
 * site path and secure store class name to its constructor. addModules registers three modules in
 * order. The first is a module whose @Provides methods return the host's Git repository manager,
 * project cache and project state factory captured at construction. The others are
 * LastCommitCache's persistency module and the injected BranchDivergenceCache persistence module,
 * so those modules' bindings can be given these host instances.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.repository.browser.caches.BranchDivergenceCache;
import com.galroto.gerrit.repository.browser.caches.LastCommitCache;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.nio.file.Path;

@Singleton
public class RepositoryBrowserCachesInitializer extends PluginCacheInitializer {
  private final GitRepositoryManager repoManager;
  private final BranchDivergenceCache.PersistenceModule divergenceCacheModule;
  private final ProjectCache projects;
  private final ProjectState.Factory projectFactory;

  @Inject
  RepositoryBrowserCachesInitializer(GitRepositoryManager repoManager,
      BranchDivergenceCache.PersistenceModule divergenceCacheModule, ProjectCache projects,
      ProjectState.Factory projectFactory, @SitePath Path sitePath,
      @SecureStoreClassName String secureStoreClassName) {
    super(sitePath, secureStoreClassName);
    this.repoManager = repoManager;
    this.divergenceCacheModule = divergenceCacheModule;
    this.projects = projects;
    this.projectFactory = projectFactory;
  }

  @Override
  protected void addModules() {
    // configure stays empty because every binding here comes from the @Provides methods below,
    // each returning the same instance on every call.
    addModule(new AbstractModule() {
      @Override
      protected void configure() {
      }

      @Provides
      GitRepositoryManager getRepoManager() {
        return repoManager;
      }

      @Provides
      ProjectCache getProjects() {
        return projects;
      }

      @Provides
      ProjectState.Factory getProjectFactory() {
        return projectFactory;
      }
    });

    addModule(LastCommitCache.PERSISTENCY_MODULE);
    addModule(divergenceCacheModule);
  }

}
