/*
 * Gathers the inputs needed to update one repository. It fetches the role rows from a cache keyed
 * by the TeamForge project id, converts them into access sections, and loads the repository's refs
 * meta. It returns absent when the cache has no payload or when the conversion yields nothing. In
 * those cases the refs meta is never loaded, so skipped repositories cost no repository read.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.converters.RoleRowsToAccessSectionsConverter;
import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;

class RepositoryUpdateDataProvider {

    private final RolesAndDefaultAccessCache roleRowsCache;
    private final RefsMetaProvider refsMetaProvider;
    private final RoleRowsToAccessSectionsConverter roleRowsConverter;

    /**
     * Holds the three inputs for one repository update. Its constructor is private, so only `get`
     * can build one.
     */
    static class RepoUpdateData {

        private final RefsMetaProvider.RefsMeta refsMeta;
        private final Iterable<TeamForgeRoleData> roleRows;
        private final TeamForgeBasedAccessSections teamForgeAccessSections;

        private RepoUpdateData(RefsMetaProvider.RefsMeta refsMeta, Iterable<TeamForgeRoleData> roleRows, TeamForgeBasedAccessSections teamForgeAccessSections) {
            this.refsMeta = refsMeta;
            this.roleRows = roleRows;
            this.teamForgeAccessSections = teamForgeAccessSections;
        }

        public RefsMetaProvider.RefsMeta getRefsMeta() {
            return refsMeta;
        }

        public Iterable<TeamForgeRoleData> getRoleRows() {
            return roleRows;
        }

        public TeamForgeBasedAccessSections getTeamForgeAccessSections() {
            return teamForgeAccessSections;
        }

    }

    @Inject
    RepositoryUpdateDataProvider(RolesAndDefaultAccessCache roleRowsCache, RefsMetaProvider refsMetaProvider,
            RoleRowsToAccessSectionsConverter roleRowsConverter) {
        this.roleRowsCache = roleRowsCache;
        this.refsMetaProvider = refsMetaProvider;
        this.roleRowsConverter = roleRowsConverter;
    }


    Optional<RepoUpdateData> get(String repoName, RepositoryData repoData) throws RepositoryNotFoundException, IOException, ConfigInvalidException {
        String projectId = repoData.getProjectId();
        Response<Iterable<TeamForgeRoleData>> roleRows = roleRowsCache.get(projectId);
        // An empty cache payload is reported as absent rather than as an exception.
        if (!roleRows.payload().isPresent()) {
            return Optional.absent();
        }
        Iterable<TeamForgeRoleData> roleRowsData = roleRows.payload().get();
        Optional<TeamForgeBasedAccessSections> teamForgeAccessSections = roleRowsConverter.convert(repoData, roleRowsData);
        if (teamForgeAccessSections.isPresent()) {
            // The refs meta is loaded only once access sections exist. Exceptions thrown while
            // loading it reach the caller unchanged.
            RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get(repoName);
            return Optional.of(new RepoUpdateData(refsMeta, roleRowsData, teamForgeAccessSections.get()));
        } else {
            return Optional.absent();
        }
    }

}
