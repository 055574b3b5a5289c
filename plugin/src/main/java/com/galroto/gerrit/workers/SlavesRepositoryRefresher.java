/*
 * Brings a replica in line with its pending replication changes. refresh reloads the replica's
 * configuration, disables each repository pending removal, looks up the destination, and
 * force-syncs each repository pending addition. The parents of an added repository are synced
 * before the repository itself, top of the hierarchy first, and are recorded as active in the
 * configuration. Failures are counted rather than thrown, except for exceptions, which are counted
 * and rethrown. If any failure occurs and the run was not already a retry, the executor is asked
 * to run the refresh again once after 15 seconds with the REPEAT_ONCE marker.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.providers.ProjectHierarchyProvider;
import com.galroto.gerrit.replication.ReplicationDisabler;
import com.galroto.gerrit.replication.ReplicationForcer;
import com.galroto.gerrit.replication.TeamForgeDestinationConfiguration;
import com.galroto.gerrit.replication.TeamForgeDestintationConfigurationCache;
import com.galroto.gerrit.replication.TeamForgeReplicationConfigurationCache;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Triggers repositories replication if refresh is scheduled.
 */
public class SlavesRepositoryRefresher {

    public static final String REFRESH_ALL = "*refresh-all*";
    /**
     * A run started with this value does not schedule another retry, so a failing refresh is
     * retried at most once.
     */
    public static final String REPEAT_ONCE = "*repeat-once*";

    private static final Logger LOG = LoggerFactory.getLogger(SlavesRepositoryRefresher.class);

    private final boolean syncProjectHierarchy;
    private final ReplicationForcer replicationForcer;
    private final ReplicationDisabler replicationDisabler;
    private final ProjectHierarchyProvider hierarchyProvider;
    private final TeamForgeReplicationConfigurationCache replicationConfig;
    private final TeamForgeDestintationConfigurationCache destinationCache;
    private final RepoNameCache repoNameCache;
    private final RefreshSlavesRepositoryExecutor executor;

    @Inject
    SlavesRepositoryRefresher(ReplicationForcer replicationForcer,
                              ReplicationDisabler replicationDisabler,
                              ProjectHierarchyProvider hierarchyProvider,
                              TeamForgeReplicationConfigurationCache replicationConfig,
                              TeamForgeDestintationConfigurationCache destinationCache,
                              RepoNameCache repoNameCache, 
                              RefreshSlavesRepositoryExecutor executor,
                              @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy) {
        this.hierarchyProvider = hierarchyProvider;
        this.replicationForcer = replicationForcer;
        this.replicationConfig = replicationConfig;
        this.replicationDisabler = replicationDisabler;
        this.destinationCache = destinationCache;
        this.repoNameCache = repoNameCache;
        this.executor = executor;
        this.syncProjectHierarchy = syncProjectHierarchy;
    }

    /**
     * The second argument decides whether a retry is allowed, and the private overload receives it
     * as repoId, where it appears only in a log message.
     */
    public void refresh(String replicaId, String repeatStrategy) {
        // The cached configuration is refreshed before it is read, so the pending stacks reflect
        // the latest state for this replica.
        replicationConfig.refresh(replicaId);
        Optional<TeamForgeReplicationConfigurationCache.ReplicationConfiguration> configOpt =
                replicationConfig.get(replicaId);
        if (!configOpt.isPresent()) {
            LOG.info("Cannot get configuration for replica: {}, will skip refresh of slave repository: {}",
                     replicaId, repeatStrategy);
            return;
        }
        TeamForgeReplicationConfigurationCache.ReplicationConfiguration config = configOpt.get();
        // Any value other than REPEAT_ONCE allows a retry, including REFRESH_ALL or null, since
        // equals is called on the constant.
        boolean repeatOnError = !REPEAT_ONCE.equals(repeatStrategy);
        refresh(replicaId, repeatStrategy, config, repeatOnError);
    }

    private void refresh(String replicaId, String repoId,
                         TeamForgeReplicationConfigurationCache.ReplicationConfiguration config,
                         boolean repeatOnError) {
        int errorsCount = 0;
        try {
            // Removals are processed before the destination lookup, so they still happen when the
            // destination is missing.
            final Stack<String> pendingRemoval = config.getPendingRemovalByName();
            while (!pendingRemoval.isEmpty()) {
                final String toRemove = pendingRemoval.pop();
                // A failed disable is counted, but the loop goes on with the remaining entries.
                if (!replicationDisabler.disable(replicaId, toRemove)) {
                    LOG.trace("De-replication of repository {} failed for replica {}", toRemove, replicaId);
                    errorsCount++;
                }
            }

            final Optional<TeamForgeDestinationConfiguration> destination = destinationCache.get(replicaId);
            if (!destination.isPresent()) {
                LOG.info("Cannot get destination configuration for replica {}, will skip repository {} refresh",
                         replicaId, repoId);
                // A missing destination counts as an error, so the finally block can still
                // schedule a retry even though no additions were tried.
                errorsCount++;
                return;
            }

            final Stack<String> pendingAdd = config.getPendingAddById();
            // Entries are popped, so they are processed in reverse of the order they were pushed.
            while (!pendingAdd.isEmpty()) {
                final String toAdd = pendingAdd.pop();
                if (!replicate(config, destination.get(), toAdd)) {
                    LOG.trace("Replication of repository {} failed for replica {}", toAdd, replicaId);
                    errorsCount++;
                }
            }
        } catch (Exception e) {
            // The exception is counted before the rethrow, so the finally block still schedules a
            // retry before the exception reaches the caller.
            errorsCount++;
            String msg = String.format("Exception was thrown while replica %s refresh was performed", replicaId);
            LOG.debug(msg, e);
            throw e;
        } finally {
            // Example: a first run with "*refresh-all*" has one failed disable, so errorsCount is
            // 1 and a retry is queued with REPEAT_ONCE; if that retry fails too, repeatOnError is
            // false and no further retry follows.
            if (repeatOnError && errorsCount > 0) {
                LOG.info("Refresh replica {} will be re-attempted", replicaId);
                executor.configureDelayed(replicaId, REPEAT_ONCE, 15, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Returns false when the id has no name in repoNameCache, or when any force sync, of a parent
     * or of the repository itself, fails.
     */
    private boolean replicate(TeamForgeReplicationConfigurationCache.ReplicationConfiguration config,
                              TeamForgeDestinationConfiguration destination,
                              String toAdd) {
        Optional<String> toAddName = repoNameCache.get(toAdd);
        if (!toAddName.isPresent()) {
            LOG.trace("Repository Id {} has no corresponding name for replication attempt", toAdd);
            return false;
        }

        String repoName = toAddName.get();
        boolean retrigger = false;

        List<Project.NameKey> hierarchy = hierarchyProvider.get(repoName);

        // Replicate hierarchy from top to bottom
        List<Project.NameKey> reversedHierarchy = Lists.reverse(hierarchy);
        for (Project.NameKey parent: reversedHierarchy) {
            // Parents already listed as active are skipped entirely, so they are not force-synced
            // again.
            if (!config.getActiveByName().contains(parent.get())) {
                config.addActiveByName(parent.get());
                if (!replicationForcer.forceSync(destination, parent)) {
                    // Repos may be added to replication config after adding their parent hierarchy
                    // In that case removal of added parents will initiate repeat attempt of forced replication
                    // that will effectively replicate missed parents and initial repository
                    config.removeFromActiveByName(parent.get());
                    LOG.info("Hierarchy parent {} for repository {} was not replicated", parent, repoName);
                    retrigger = true;
                }
            }
        }

        // Unlike a parent, the repository is force-synced even if it is already active, and it
        // stays in the active set when its sync fails.
        config.addActiveByName(repoName);
        if (!replicationForcer.forceSync(destination, new Project.NameKey(repoName))) {
            LOG.trace("Repository {} was not replicated", repoName);
            retrigger = true;
        }

        // True only when every force sync attempted in this call succeeded.
        return !retrigger;
    }
}
