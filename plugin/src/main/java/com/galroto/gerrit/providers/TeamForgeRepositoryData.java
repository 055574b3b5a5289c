/*
 * Resolves a Gerrit repository name to TeamForge repository details over SOAP and caches
 * successful results for five seconds. get first tries the repository id from
 * TeamForgeRepoIdProvider. If that id yields no data, it scans the repositories listed for the
 * external system, matches on path, and fetches details by the id it found.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.teamforge.RepositoryDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

/**
 * Returns the repository data for the given repository name.
 */
@Singleton
public class TeamForgeRepositoryData {
    private final ScmSoap scmSoap;
    private final TeamForgeRepoIdProvider repoIdProvider;
    /**
     * Entries expire five seconds after being written, so returned data is at most that stale;
     * only successful lookups are stored, so each miss queries SOAP again.
     */
    private final Cache<String, RepositoryData> cache;

    /**
     * Snapshot of the fields read from a RepositoryDO; the constructor is private, so instances
     * come only from getRepoData.
     */
    public static class RepositoryData {
        public final String repoId;
        public final String projectId;
        public final String path;
        public final String title;
        public final String directory;
        public final boolean idRequiredOnCommit;

        private RepositoryData(String repoId, String projectId, String path,
                               String title, String directory, boolean idRequiredOnCommit) {
            this.repoId = repoId;
            this.projectId = projectId;
            this.path = path;
            this.title = title;
            this.directory = directory;
            this.idRequiredOnCommit = idRequiredOnCommit;
        }
    }

    @Inject
    TeamForgeRepositoryData(ScmSoap scmSoap, TeamForgeRepoIdProvider repoIdProvider) {
        this.scmSoap = scmSoap;
        this.repoIdProvider = repoIdProvider;
        this.cache = CacheBuilder.newBuilder().
                expireAfterWrite(5, TimeUnit.SECONDS).build();
    }

    public Optional<RepositoryData> get(final String repoName) {
        RepositoryData cachedValue = cache.getIfPresent(repoName);
        if (cachedValue != null) {
            return Optional.of(cachedValue);
        }
        Optional<String> repoIdOpt = repoIdProvider.get(repoName);
        if (repoIdOpt.isPresent()) {
            String repoId = repoIdOpt.get();
            Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repoId);
            // A missing payload here falls through to the list scan instead of returning absent.
            if (resp.payload().isPresent()) {
                RepositoryData data = getRepoData(resp.payload().get());
                cache.put(repoName, data);
                return Optional.of(data);
            }
            // Something wrong with repo id
            // iterating for repositories
        }
        final Response<RepositorySoapList> repoListResp = scmSoap.getRepositoryListForExternalSystem();
        if (repoListResp.payload().isPresent()) {
            RepositorySoapList repoList = repoListResp.payload().get();
            RepoPathPredicate repoPathPredicate = new RepoPathPredicate(repoName);
            // tryFind returns the first match in the HashSet's iteration order, which is
            // unspecified, so when several paths end with the name, such as "a/foo" and "b/foo"
            // for "foo", either may be picked.
            Optional<RepositorySoapRow> repoOpt = Iterables.
                    tryFind(Sets.newHashSet(repoList.getDataRows()), repoPathPredicate);
            if (repoOpt.isPresent()){
                RepositorySoapRow repositorySoapRow = repoOpt.get();
                Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repositorySoapRow.getId());
                // The row matched, but its details could not be fetched; absent is returned and
                // nothing is cached.
                if (!resp.payload().isPresent()) {
                    return Optional.absent();
                }
                RepositoryData data = getRepoData(resp.payload().get());
                cache.put(repoName, data);
                return Optional.of(data);
            }
        }
        return Optional.absent();
    }

    private RepositoryData getRepoData(RepositoryDO repositoryDO) {
        RepositoryData data = new RepositoryData(repositoryDO.getId(),
                repositoryDO.getProjectId(), repositoryDO.getPath(),
                repositoryDO.getTitle(), repositoryDO.getRepositoryDirectory(),
                repositoryDO.getIdRequiredOnCommit());
        return data;
    }

    /**
     * Matches on the repository path. A name matches a path equal to it, or a path whose final
     * segments equal it.
     */
    private static class RepoPathPredicate implements Predicate<RepositorySoapRow> {
        private final String projectName;
        RepoPathPredicate(String projectName) {
            this.projectName = projectName;
        }

        @Override
        public boolean apply(RepositorySoapRow input) {
            String path = input.getRepositoryPath();
            // Example: the name "team/repo" matches "team/repo" and "scm/team/repo" but not
            // "myteam/repo", because the suffix check includes the leading slash.
            return path.equals(projectName) || path.endsWith("/" + projectName);
        }
    }
}
