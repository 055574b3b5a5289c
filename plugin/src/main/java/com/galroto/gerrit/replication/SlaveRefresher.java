/*
 * Runs a sync task for one replica that reloads its destination configuration and reacts to the
 * change. doRun times doSlaveRefresh through metrics and logs the duration. A
 * SlaveRefreshException ends the run with an info log instead of propagating. The refresh compares
 * the cached entry taken before invalidation with a fresh load. A replica that vanished has its
 * ordinary projects disabled, a newly known replica has its status reset, and a replica with fewer
 * than two projects is forced to sync All-Projects.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.predicates.IsAllProjectsName;
import com.galroto.gerrit.predicates.IsAllUsersName;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.metrics.Timer1;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SlaveRefresher
        extends SyncService {

    static final Logger LOG = LoggerFactory.getLogger(SlaveRefresher.class);

    private final String replicaId;
    private final String serviceName;
    private final ReplicationStatusReporter statusReporter;
    private final ReplicationForcer replicationForcer;
    private final ReplicationDisabler replicationDisabler;
    private final IsAllUsersName isAllUsers;
    private final IsAllProjectsName isAllProjects;
    private final TeamForgeDestintationConfigurationCache cache;
    private final AllProjectsNameProvider allProjectsNameProvider;
    private final TeamForgeSyncMetrics metrics;


    @Inject
    SlaveRefresher(IsAllUsersName isAllUsers,
                   IsAllProjectsName isAllProjects,
                   ReplicationForcer replicationForcer,
                   ReplicationDisabler replicationDisabler,
                   ReplicationStatusReporter statusReporter,
                   TeamForgeDestintationConfigurationCache cache,
                   AllProjectsNameProvider allProjectsNameProvider,
                   TeamForgeSyncMetrics metrics,
                   @Assisted String replicaId)
    {
        this.isAllUsers = isAllUsers;
        this.isAllProjects = isAllProjects;
        this.cache = cache;
        this.replicaId = replicaId;
        // Includes the replica id, e.g. "RefreshSlave r1", so each replica's task has its own
        // name.
        this.serviceName = "RefreshSlave " + replicaId;
        this.statusReporter = statusReporter;
        this.replicationForcer = replicationForcer;
        this.replicationDisabler = replicationDisabler;
        this.allProjectsNameProvider = allProjectsNameProvider;
        this.metrics = metrics;
    }

    @Override
    protected String serviceName()
    {
        return serviceName;
    }

    @Override
    protected void doRun() throws Exception
    {
        try {
            // The duration is measured and logged only when the refresh returns normally. A
            // SlaveRefreshException skips it, and other exceptions leave doRun.
            Timer1.Context timer = metrics.start(replicaId);
            doSlaveRefresh();
            long time = TimeUnit.NANOSECONDS.toMillis(timer.stop());
            LOG.info("Completed slave refresh to {} in {}ms", replicaId, time);
        } catch (SlaveRefreshException e) {
            LOG.info(e.getMessage());
        }
    }

    /**
     * Checked exception used only to end a refresh with a logged message.
     */
    private static class SlaveRefreshException
            extends Exception
    {
        private static final long serialVersionUID = 1L;

        SlaveRefreshException(String message) {
            super(message);
        }
    }

    interface Factory
            extends SyncService.Factory<SlaveRefresher>
    {
    }

    private void doSlaveRefresh() throws SlaveRefreshException {
        // The snapshot must be taken before invalidate; afterwards the cache can no longer tell
        // whether the replica was known.
        Optional<TeamForgeDestinationConfiguration> presentValue =
                cache.getIfPresent(replicaId);

        List<String> replicatedProjects = null;
        if (presentValue.isPresent()) {
            // All-Projects and All-Users names are filtered out, so those two are never disabled
            // below.
            replicatedProjects =
                    presentValue.get().getProjects().stream()
                                .filter(isAllProjects.or(isAllUsers).negate())
                                .collect(Collectors.toList());
        }
        cache.invalidate(replicaId);
        Optional<TeamForgeDestinationConfiguration> loaded =
                cache.get(replicaId);
        // If the replica can no longer be loaded but was known before, replication of its ordinary
        // projects is disabled and the refresh ends quietly. If it was never known, the refresh
        // fails.
        if (!loaded.isPresent()) {
            if (presentValue.isPresent() && replicatedProjects != null) {
                for (String repoName: replicatedProjects) {
                    replicationDisabler.disable(presentValue.get(), repoName);
                }
                return;
            }
            throw new SlaveRefreshException("Failed to load replica data for " + replicaId);
        }

        // The replica was not cached before but loads now, so its reported status is reset.
        if (!presentValue.isPresent()) {
            LOG.info("Resetting status for replica {}", replicaId);
            statusReporter.reset(ImmutableSet.of(replicaId));
        }

        // With zero or one configured project, All-Projects is force-synced to the replica. A
        // false result ends the refresh with an exception.
        if (loaded.get().getProjects().size() < 2) {
            AllProjectsName allProjectsName = allProjectsNameProvider.get();
            LOG.info("Syncing {} to replica {}", allProjectsName, replicaId);
            boolean syncStatus = replicationForcer.forceSync(loaded.get(), allProjectsName);
            if (!syncStatus) {
                throw new SlaveRefreshException("Failed to force synchronization of All-Projects on " + replicaId);
            }
        }
    }
}
