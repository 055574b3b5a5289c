/*
 * Applies one repository's data from the remote system to Gerrit. It first records the repository
 * id and refreshes the directory cache, and it can drop cached role data. It then asks
 * RepositoryUpdateDataProvider for the computed refs/meta content and access sections. It hands
 * them to the access, configuration and replication steps, applies the result, and finally
 * refreshes the user-group mapping from the role rows. Because the class is a singleton, the
 * shouldCleanCache flag is shared by every later call to update until it is set again.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.RepositoryDirectoryCache;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.caches.UserGroupMappingCacheModifier;
import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataSaver;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.replication.ReplicationConfigEnsurer;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates Gerrit access rights and configuration of a single repository
 */
@Singleton
public class RepositoryUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryUpdater.class);

    private final RolesAndDefaultAccessCache roleRowsCache;
    private final RoleClusterCache roleClusterCache;
    private final TeamForgeProjectCache tfProjectCache;
    private final RepositoryAccessUpdater accessUpdater;
    private final RepositoryUpdateApplier updateApplier;
    private final TeamForgeRepoMetaDataSaver metaDataSaver;
    private final RepositoryDirectoryCache repoDirectoryCache;
    private final RepositoryConfigurationUpdater configUpdater;
    private final ReplicationConfigEnsurer replicationConfigEnsurer;
    private final RepositoryUpdateDataProvider repoUpdateDataProvider;
    private final UserGroupMappingCacheModifier userGroupCacheModifier;

    /**
     * Starts as true, so each update drops the role caches until a caller switches this off; the
     * value stays in force for all later updates.
     */
    private boolean shouldCleanCache = true;

    @Inject
    RepositoryUpdater(TeamForgeProjectCache tfProjectCache,
                      RolesAndDefaultAccessCache roleRowsCache,
                      RoleClusterCache roleClusterCache,
                      RepositoryAccessUpdater accessUpdater,
                      RepositoryUpdateApplier updateApplier,
                      TeamForgeRepoMetaDataSaver metaDataSaver,
                      RepositoryDirectoryCache repoDirectoryCache,
                      RepositoryConfigurationUpdater configUpdater,
                      ReplicationConfigEnsurer replicationConfigEnsurer,
                      RepositoryUpdateDataProvider repoUpdateDataProvider,
                      UserGroupMappingCacheModifier userGroupCacheModifier) {
        this.tfProjectCache = tfProjectCache;
        this.roleClusterCache = roleClusterCache;
        this.accessUpdater = accessUpdater;
        this.configUpdater = configUpdater;
        this.metaDataSaver = metaDataSaver;
        this.updateApplier = updateApplier;
        this.roleRowsCache = roleRowsCache;
        this.repoDirectoryCache = repoDirectoryCache;
        this.replicationConfigEnsurer = replicationConfigEnsurer;
        this.repoUpdateDataProvider = repoUpdateDataProvider;
        this.userGroupCacheModifier = userGroupCacheModifier;
    }

    /**
     * Plain unsynchronized write; update reads the current value at the moment it runs.
     */
    public void shouldCleanCache(boolean state) {
        this.shouldCleanCache = state;
    }

    /**
     * The steps before the try block are not guarded, so an exception from the metadata save or
     * the cache calls reaches the caller; anything thrown from the refs/meta calculation onward is
     * only logged.
     */
    public void update(String repoName, RepositoryData repoData) {
        final String repoId = repoData.getId();
        final String projectId = repoData.getProjectId();
        LOG.debug("Updating repository {} ({})", repoName, repoId);

        // Cache results
        metaDataSaver.storeRepoIdInMetaData(repoName, repoData, tfProjectCache.getProjectPath(projectId).orNull());
        // Every role cluster is dropped, but only the role rows of this repository's project,
        // keyed by projectId.
        if (shouldCleanCache) {
            roleClusterCache.invalidateAll();
            roleRowsCache.invalidate(projectId);
        }
        repoDirectoryCache.update(repoName, repoData);

        // Calculate refs/meta update
        try {
            Optional<RepositoryUpdateDataProvider.RepoUpdateData> updateDataOpt =
                    repoUpdateDataProvider.get(repoName, repoData);
            // An absent result skips every access and config write, but the repo id metadata and
            // the directory cache have already been updated above.
            if (!updateDataOpt.isPresent()) {
                LOG.warn("Updating repository {} ({}) SKIPPED: " +
                        "Unable to calculate access rights for repoCategory: '{}'",
                        repoName, repoId, repoData.getRepoCategory());
                return;
            }

            // Get calculated data for update
            RepositoryUpdateDataProvider.RepoUpdateData updateData = updateDataOpt.get();
            RefsMetaProvider.RefsMeta refsMeta = updateData.getRefsMeta();
            TeamForgeBasedAccessSections accessSections = updateData.getTeamForgeAccessSections();

            // Apply update
            accessUpdater.update(refsMeta, repoData, accessSections);
            configUpdater.update(refsMeta, repoData, accessSections);
            replicationConfigEnsurer.ensure(repoName, refsMeta);
            updateApplier.apply(refsMeta);

            // Reached only when every earlier step returned normally; any exception above skips
            // this refresh.
            userGroupCacheModifier.refresh(updateData.getRoleRows());

            LOG.debug("Updating repository {} ({}) DONE", repoName, repoId);
        } catch (Exception e) {
            LOG.error("Update repository '{}' configuration failed", repoName, e);
        }
    }
}
