/*
 * Resolves a repository name to TeamForge repository metadata plus the path of its owning project,
 * and keeps successful results in a named cache. get skips Gerrit-only names, returns cached
 * entries, then tries repoMetaDataProvider; if that gives no project id, it falls back to
 * TeamForgeRepositoryData. Either route may ask UserSoap for the project path, which is then
 * stripped of its "projects." prefix. MODULE binds the cache and registers Listener, which shares
 * the same cache through the CACHE_NAME qualifier and evicts an entry when that repository's
 * TeamForge meta refs change, so the next get rebuilds it.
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
     * The two constructors accept either source's shape, so both lookup routes in get produce the
     * same cached type with a resolved project path.
     */
    public static class RepositoryData extends TeamForgeRepoMetaData {
        RepositoryData(TeamForgeRepositoryData.RepositoryData repoData, String projectPath) {
            super(repoData.repoId, repoData.path, repoData.title, repoData.directory,
                    repoData.projectId, repoData.idRequiredOnCommit, projectPath);
        }

        RepositoryData(TeamForgeRepoMetaData tfRepoData, String projectPath) {
            super(tfRepoData.getRepoId(), tfRepoData.getPath(), tfRepoData.getTitle(),
                    tfRepoData.getDirectory(), tfRepoData.getProjectId(),
                    tfRepoData.getIdRequiredOnCommit(), projectPath);
        }
    }

    /**
     * Binds the named cache injected by the constructor and by Listener, and registers Listener
     * for ref update events.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final AbstractModule MODULE = new AbstractModule() {
        @Override
        protected void configure() {
            install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class, TeamForgeRepoMetaData.class));
            DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(Listener.class);
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeExtendedRepositoryDataProvider.class);
    private static final String PATH_PREFIX = "projects.";
    private static final String CACHE_NAME = "teamforge_repoproject_data";
    private final UserSoap userSoap;
    private final TeamForgeRepositoryData repositoryDataProvider;
    private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;
    private final IsGerritOnlyProjectName isGerritOnlyProject;
    private final Cache<String, TeamForgeRepoMetaData> dataCache;

    @Inject
    TeamForgeExtendedRepositoryDataProvider(TeamForgeRepoMetaDataProvider repoMetaDataProvider,
                                            TeamForgeRepositoryData repositoryDataProvider,
                                            UserSoap userSoap,
                                            IsGerritOnlyProjectName isGerritOnlyProject,
                                            @Named(CACHE_NAME)
                                            Cache<String, TeamForgeRepoMetaData> dataCache) {
        this.repoMetaDataProvider = repoMetaDataProvider;
        this.repositoryDataProvider = repositoryDataProvider;
        this.userSoap = userSoap;
        this.isGerritOnlyProject = isGerritOnlyProject;
        this.dataCache = dataCache;
    }

    /** Retrieves {@code RepositoryData} object from the data cache
     * or initializes it. In particular, fetches repository's data from
     * TeamForge and tries to resolve repository's project path.
     * @param repoName  the name of the repository
     *
     * @return {@code Optional} that is absent if repository create
     * object is not successful, and includes both relevant repository and
     * project data otherwise */
    public Optional<TeamForgeRepoMetaData> get(String repoName) {
        // Gerrit-only repositories are never looked up remotely and never cached.
        if (isGerritOnlyProject.test(repoName)) {
            return Optional.absent();
        }

        TeamForgeRepoMetaData data = dataCache.getIfPresent(repoName);
        if (data != null) {
            return Optional.of(data);
        }

        // let's try to fetch data using repoMetaDataProvider
        Optional<TeamForgeRepoMetaData> repoMetaOpt = repoMetaDataProvider.get(repoName);
        // Metadata without a project id counts as unusable: data stays null and the TeamForge
        // route below runs instead.
        if (repoMetaOpt.isPresent() && !Strings.isNullOrEmpty(repoMetaOpt.get().getProjectId())) {
            TeamForgeRepoMetaData repoMeta = repoMetaOpt.get();
            String projectId = repoMeta.getProjectId();
            String projectPath = repoMeta.getProjectPath();

            if (Strings.isNullOrEmpty(projectPath)) {
                // if there is projectId but repository ref has no project path, let's try to get it from teamforge
                Optional<String> projectPathOpt = getProjectPath(repoName, projectId);
                // A missing path ends the lookup here without trying the TeamForge route, and
                // nothing is cached, so the next call tries again.
                if (!projectPathOpt.isPresent()) {
                    return Optional.absent();
                }
                projectPath = projectPathOpt.get();
            }
            data = new RepositoryData(repoMeta, normalizePath(projectPath));
        }

        // if we didn't successfully get data from git refs, let's try TeamForge APIs
        if (data == null) {
            Optional<RepositoryData> tfDataOpt = getDataFromTeamForge(repoName);
            if (!tfDataOpt.isPresent()) {
                return Optional.absent();
            }
            data = tfDataOpt.get();
        }

        // Only successful results reach the cache; absent results are recomputed on every call
        // until one succeeds.
        dataCache.put(repoName, data);
        return Optional.of(data);
    }

    private Optional<RepositoryData> getDataFromTeamForge(String repoName) {
        // TeamForgeRepositoryData keeps its own five-second cache, so a burst of calls that miss
        // here still shares one remote fetch.
        Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider.get(repoName);
        if (!repoDataOpt.isPresent()){
            return Optional.absent();
        }

        String projectId = repoDataOpt.get().projectId;

        Optional<String> projPath = getProjectPath(repoName, projectId);
        if (!projPath.isPresent()) {
            return Optional.absent();
        }

        RepositoryData data = new RepositoryData(repoDataOpt.get(), normalizePath(projPath.get()));
        return Optional.of(data);
    }

    private Optional<String> getProjectPath(String repoName, String projId) {
        // Both failure cases return absent, but they log differently: a missing payload goes
        // through Response.logError, while an empty path gets its own message.
        Response<ProjectSoapDO> response = userSoap.getProjectData(projId);
        if (!response.payload().isPresent()) {
            Response.logError(LOG, response, String.format("Getting data for project %s of repository %s failed", projId, repoName));
            return Optional.absent();
        }

        String projPath = response.payload().get().getPath();
        if (Strings.isNullOrEmpty(projPath)) {
            LOG.error("Project {} has no path", projId);
            return Optional.absent();
        }
        return Optional.of(projPath);
    }

    /**
     * Remove "projects." prefix from path
     * @param path String
     * @return a project path without "projects." prefix
     */
    private String normalizePath(String path) {
        // Only a leading prefix is removed; for example "projects.alpha" becomes "alpha", and
        // "alpha" is returned unchanged.
        return path.startsWith(PATH_PREFIX) ? path.substring(PATH_PREFIX.length()) : path;
    }

    @Singleton
    private static class Listener extends AbstractRefsMetaTeamforgeUpdatedListener {
        private final Cache<String, TeamForgeRepoMetaData> dataCache;

        @Inject
        Listener(@Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
            this.dataCache = dataCache;
        }

        @Override
        protected void onRefsMetaTeamforgeUpdated(GitReferenceUpdatedListener.Event event) {
            // The event's project name is the same repository name that get uses as its cache key.
            dataCache.invalidate(event.getProjectName());
        }
    }
}
