/*
 * Looks up TeamForge repository data by repository name and keeps each result for five seconds
 * after it is written. It first resolves a repository id through TeamForgeRepoIdProvider and
 * fetches by that id. If no id is found or that fetch has no payload, it lists every repository of
 * the external system, picks one whose path ends with the name, and fetches by that row's id.
 * Successful results are copied into immutable RepositoryData and cached; absent results are not.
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

@Singleton
public class TeamForgeRepositoryData {
    private final ScmSoap scmSoap;
    private final TeamForgeRepoIdProvider repoIdProvider;
    /**
     * Entries expire five seconds after being written, so a burst of lookups reuses one remote
     * result while later changes are picked up soon afterwards.
     */
    private final Cache<String, RepositoryData> cache;

    /**
     * Immutable copy of the fields read from RepositoryDO; the private constructor means
     * getRepoData is the only place that builds one.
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
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(5, TimeUnit.SECONDS)
                .build();
    }

    public Optional<RepositoryData> get(String repoName) {
        RepositoryData cachedValue = cache.getIfPresent(repoName);
        if (cachedValue != null) {
            return Optional.of(cachedValue);
        }

        // A missing id or a fetch with no payload does not end the lookup; control falls through
        // to the list search below.
        Optional<String> repoIdOpt = repoIdProvider.get(repoName);
        if (repoIdOpt.isPresent()) {
            String repoId = repoIdOpt.get();
            Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repoId);
            if (resp.payload().isPresent()) {
                RepositoryData data = getRepoData(resp.payload().get());
                cache.put(repoName, data);
                return Optional.of(data);
            }
        }

        Response<RepositorySoapList> repoListResp = scmSoap.getRepositoryListForExternalSystem();
        if (repoListResp.payload().isPresent()) {
            RepositorySoapList repoList = repoListResp.payload().get();
            // A row matches when its repository path ends with repoName at a path segment boundary. For example, the path
            // "/git/team/foo" matches repoName "team/foo".
            Predicate<RepositorySoapRow> repoPathPredicate = new RepoPathPredicate(repoName);
            // tryFind returns the first match in the set's iteration order, which for a HashSet is
            // unspecified when several rows match.
            Optional<RepositorySoapRow> repoOpt =
                    Iterables.tryFind(Sets.newHashSet(repoList.getDataRows()), repoPathPredicate);

            if (repoOpt.isPresent()) {
                RepositorySoapRow repositorySoapRow = repoOpt.get();
                Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repositorySoapRow.getId());
                // Once a row matches, a failed fetch returns absent directly without trying other
                // rows.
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

    /**
     * Copies the six RepositoryDO fields that callers read into the immutable RepositoryData
     * snapshot.
     */
    private RepositoryData getRepoData(RepositoryDO repositoryDO) {
        RepositoryData data =
                new RepositoryData(repositoryDO.getId(), repositoryDO.getProjectId(),
                        repositoryDO.getPath(), repositoryDO.getTitle(),
                        repositoryDO.getRepositoryDirectory(), repositoryDO.getIdRequiredOnCommit());
        return data;
    }

    private static class RepoPathPredicate implements Predicate<RepositorySoapRow> {
        private final String projectName;

        RepoPathPredicate(String projectName) {
            this.projectName = projectName;
        }

        @Override
        public boolean apply(RepositorySoapRow input) {
            String path = input.getRepositoryPath();
            // The three alternatives are an exact match, a name that already begins with a slash,
            // or a slash just before the suffix; for example, "/git/xteam/foo" does not match
            // "team/foo" because the preceding character is 'x'.
            return path.endsWith(projectName)
                    && (path.length() == projectName.length()
                        || projectName.startsWith("/")
                        || path.charAt(path.length() - projectName.length() - 1) == '/');
        }
    }
}
