/*
 * Resolves the TeamForge repository-category mapping that applies to one repository in the managed
 * project. get() reads the repository's data through the repo data cache, stops with an absent
 * result on a failed fetch or a blank category, then looks the trimmed category up in the mapping
 * for the managed project. The managed project's name key is fixed once when the singleton is
 * built. The mapping itself comes from a Provider, so it is fetched fresh on every call.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.providers.TeamForgeGerritMappingProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.workers.TeamForgeManagedProjectsProvider;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.apache.commons.lang.StringUtils;

@Singleton
class AccessSectionConverterProvider {
    private final Provider<TeamForgeGerritMappingProvider> mappingProvider;
    private final CachedRepoDataProvider repoCategoryProvider;
    private final Project.NameKey managedProject;

    @Inject
    AccessSectionConverterProvider(
            Provider<TeamForgeGerritMappingProvider> mappingProvider,
            CachedRepoDataProvider repoCategoryProvider,
            TeamForgeManagedProjectsProvider managedProjectProvider) {
        this.mappingProvider = mappingProvider;
        this.repoCategoryProvider = repoCategoryProvider;
        // The managed project is resolved once here, so every later lookup uses this same project
        // key.
        this.managedProject = managedProjectProvider.get().getProject().getNameKey();
    }

    public Optional<TeamForgeRepoCategory> get(String repoId) {
        Response<RepositoryData> repoData = repoCategoryProvider.get(repoId);
        if (repoData.exception().isPresent()) {
            return Optional.absent();
        }
        // Trimming first means a whitespace-only category such as "  " becomes empty and takes the
        // absent branch below.
        String repoCategory = repoData.payload().get().getRepoCategory().trim();
        if (StringUtils.isEmpty(repoCategory)) {
            return Optional.absent();
        }

        // A category with no entry in the mapping gives null, which fromNullable turns into an
        // absent result.
        TeamForgeRepoCategory categoryMapping = mappingProvider.get().get(managedProject).get(repoCategory);
        return Optional.fromNullable(categoryMapping);
    }
}
