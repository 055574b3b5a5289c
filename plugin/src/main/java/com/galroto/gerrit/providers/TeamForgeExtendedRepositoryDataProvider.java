/*
 * Resolves metadata for a repository together with its parent project path, caching each
 * successful result by repository name. get skips Gerrit-only names and checks the cache. It then
 * tries the repository metadata provider, which counts only with a project id. If that fails, it
 * falls back to TeamForgeRepositoryData. A leading prefix is stripped from every path. MODULE
 * installs the cache and a listener that evicts a project's entry on updates, so the next get
 * reloads it.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataProvider;
import com.galroto.gerrit.predicates.IsGerritOnlyProjectName;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeExtendedRepositoryDataProvider {

  /**
   * Metadata copied from either source with the parent project path added; both constructors
   * expect the path to be normalized already.
   */
  public static class RepositoryData extends TeamForgeRepoMetaData {

    RepositoryData(TeamForgeRepositoryData.RepositoryData repoData,
        String projectPath) {
      super(repoData.repoId, repoData.path, repoData.title,
          repoData.directory, repoData.projectId,
          repoData.idRequiredOnCommit, projectPath);
    }

    RepositoryData(TeamForgeRepoMetaData tfRepoData, String projectPath) {
      super(tfRepoData.getRepoId(), tfRepoData.getPath(),
          tfRepoData.getTitle(), tfRepoData.getDirectory(),
          tfRepoData.getProjectId(), tfRepoData.getIdRequiredOnCommit(),
          projectPath);
    }
  }

  /**
   * Registers the cache under CACHE_NAME with String keys and TeamForgeRepoMetaData values, and
   * adds Listener to the Git reference-updated listeners.
   */
  public static final AbstractModule MODULE = new AbstractModule() {
    @Override
    protected void configure() {
      install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
          String.class, TeamForgeRepoMetaData.class));

      DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(
          Listener.class);
    }
  };

  private static final Logger LOG = LoggerFactory
      .getLogger(TeamForgeExtendedRepositoryDataProvider.class);

  /**
   * Stripped by normalizePath: "projects.alpha" becomes "alpha", while "alpha" is returned
   * unchanged.
   */
  private static final String PATH_PREFIX = "projects.";
  /**
   * The same name binds the cache in MODULE and injects it into this class and into Listener, so
   * both refer to the cache that MODULE installs.
   */
  private static final String CACHE_NAME = "teamforge_repoproject_data";

  private final UserSoap userSoap;
  private final TeamForgeRepositoryData repositoryDataProvider;
  private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;
  private final IsGerritOnlyProjectName isGerritOnlyProject;
  private final Cache<String,TeamForgeRepoMetaData> dataCache;

  @Inject
  TeamForgeExtendedRepositoryDataProvider(
      TeamForgeRepoMetaDataProvider repoMetaDataProvider,
      TeamForgeRepositoryData repositoryDataProvider, UserSoap userSoap,
      IsGerritOnlyProjectName isGerritOnlyProject,
      @Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {

    this.repoMetaDataProvider = repoMetaDataProvider;
    this.repositoryDataProvider = repositoryDataProvider;
    this.userSoap = userSoap;
    this.isGerritOnlyProject = isGerritOnlyProject;
    this.dataCache = dataCache;
  }

  public Optional<TeamForgeRepoMetaData> get(final String repoName) {
    // Gerrit-only repositories never reach the cache or the remote services.
    if (isGerritOnlyProject.test(repoName)) {
      return Optional.absent();
    }

    // A cached entry is returned as is until Listener evicts it.
    TeamForgeRepoMetaData data = dataCache.getIfPresent(repoName);
    if (data != null) {
      return Optional.of(data);
    }

    // first we try to get the repo metadata
    Optional<TeamForgeRepoMetaData> repoMetaOpt = repoMetaDataProvider
        .get(repoName);

    // Metadata without a project id is ignored here, and the TeamForgeRepositoryData fallback
    // below is used instead.
    if (repoMetaOpt.isPresent()
        && !Strings.isNullOrEmpty(repoMetaOpt.get().getProjectId())) {

      TeamForgeRepoMetaData repoMeta = repoMetaOpt.get();

      // if project id is present we also need the project path,
      // a soap call is done only if the metadata lacks it
      String projectId = repoMeta.getProjectId();
      String projectPath = repoMeta.getProjectPath();
      if (Strings.isNullOrEmpty(projectPath)) {
        Optional<String> projectPathOpt = getProjectPath(
            repoName, projectId);
        // If the project path cannot be read, the result is absent at once and the fallback is not
        // tried.
        if (!projectPathOpt.isPresent()) {
          return Optional.absent();
        }
        projectPath = projectPathOpt.get();
      }

      data = new RepositoryData(repoMeta, normalizePath(projectPath));
    }

    // Still null only when the metadata was missing or had no project id.
    if (data == null) { // build from TeamForgeRepositoryData
      Optional<RepositoryData> tfDataOpt = getDataFromTeamForge(repoName);
      if (!tfDataOpt.isPresent()) {
        return Optional.absent();
      }
      data = tfDataOpt.get();
    }

    // Only successful lookups are stored, so failures are retried on the next call.
    dataCache.put(repoName, data);
    return Optional.of(data);
  }

  private Optional<RepositoryData> getDataFromTeamForge(
      final String repoName) {
    // then we fallback on TeamForgeRepositoryData
    Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider
        .get(repoName);
    if (!repoDataOpt.isPresent()) {
      return Optional.absent();
    }

    // This source carries no project path, so SOAP is always queried for it.
    final String projectId = repoDataOpt.get().projectId;
    final Optional<String> projPath = getProjectPath(repoName, projectId);
    if (!projPath.isPresent()) {
      return Optional.absent();
    }

    RepositoryData data = new RepositoryData(repoDataOpt.get(),
        normalizePath(projPath.get()));

    return Optional.of(data);
  }

  private Optional<String> getProjectPath(final String repoName, String projId) {
    Response<ProjectSoapDO> response = userSoap.getProjectData(projId);

    if (!response.payload().isPresent()) {
      Response.logError(
          LOG,
          response,
          String.format("Getting data for project %s of repository %s failed",
              projId, repoName));
      return Optional.absent();
    }

    String projPath = response.payload().get().getPath();
    // A null or empty path is treated as a failure, just like a failed call.
    if (Strings.isNullOrEmpty(projPath)) {
      LOG.error("Project {} has no path", projId);
      return Optional.absent();
    }

    return Optional.of(projPath);
  }

  private String normalizePath(String path) {
    return path.startsWith(PATH_PREFIX) ? path.substring(PATH_PREFIX
        .length()) : path;
  }

  /**
   * Evicts entries when AbstractRefsMetaTeamforgeUpdatedListener reports an update; it holds no
   * other state.
   */
  @Singleton
  private static class Listener extends AbstractRefsMetaTeamforgeUpdatedListener {

    private final Cache<String,TeamForgeRepoMetaData> dataCache;

    @Inject
    Listener(@Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
      this.dataCache = dataCache;
    }

    @Override
    protected void onRefsMetaTeamforgeUpdated(GitReferenceUpdatedListener.Event event) {
      // Keyed by the event's project name, which must match the repository name that get uses as
      // its key.
      dataCache.invalidate(event.getProjectName());
    }
  }
}
