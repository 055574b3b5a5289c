/*
 * Finds TeamForge repository data for a Gerrit project. It first maps the project name back to a
 * repository ID through the inverse view of the repo-name cache, then reads that ID from the repo
 * data cache. A null project or an unknown name yields a shared response with an empty payload
 * instead of null.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GerritProjectToRepositoryDataConverter {
    /**
     * Shared empty-payload response returned on every miss, so callers never receive null.
     */
    private static final Response<RepositoryData> ABSENT = new Response<>(Optional.<RepositoryData>absent());

    private final RepoNameCache repoNameCache;
    private final CachedRepoDataProvider repoDataCache;

    @Inject
    GerritProjectToRepositoryDataConverter(RepoNameCache repoNameCache, CachedRepoDataProvider repoDataCache) {
        this.repoNameCache = repoNameCache;
        this.repoDataCache = repoDataCache;
    }

    public Response<RepositoryData> convert(Project project) {
        if (project == null) {
            return ABSENT;
        }
        return convert(project.getName());
    }

    public Response<RepositoryData> convert(String projectName) {
        // The name cache maps repository ID to project name, so its inverse view gives the ID for
        // a project name.
        String repoId = repoNameCache.inverse().get(projectName);
        if (repoId == null) {
            return ABSENT;
        }
        return repoDataCache.get(repoId);
    }
}
