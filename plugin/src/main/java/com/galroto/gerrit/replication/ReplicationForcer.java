/*
 * Forces a first replication of one project to one replica. It looks up the replication
 * destination for the replica id and checks that the project's repository opens. It then runs the
 * add-project command through ReplicationDisabler.enable and schedules a push on the replication
 * queue. Any failure along the way is logged and returned as false rather than thrown.
 */
package com.galroto.gerrit.replication;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.Destination;
import com.googlesource.gerrit.plugins.replication.ReplicationQueue;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
/**
 *  Forces initial replication of a project to a replica
 */
public class ReplicationForcer {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicationForcer.class);

    private final ReplicationQueue replicationQueue;
    private final ReplicationDisabler replicaDisabler;
    private final GitRepositoryManager gitRepositoryManager;
    private final TeamForgeReplicationConfig repicationConfig;

    @Inject
    ReplicationForcer(ReplicationQueue replicationQueue,
                      ReplicationDisabler replicaDisabler,
                      GitRepositoryManager gitRepositoryManager,
                      TeamForgeReplicationConfig replicationConfig) {
        this.replicaDisabler = replicaDisabler;
        this.replicationQueue = replicationQueue;
        this.repicationConfig = replicationConfig;
        this.gitRepositoryManager = gitRepositoryManager;
    }

    /**
     * Forces new project synchronization on the slave
     *
     * @param destination the destination replica configuration
     * @param projectName the name of the new project
     * @return true if the project was enabled on the replica and the push was scheduled
     */
    public boolean forceSync(TeamForgeDestinationConfiguration destination, Project.NameKey projectName) {
        // The destination comes from TeamForgeReplicationConfig by replica id; an unknown id skips
        // the project with false.
        Optional<TeamForgeDestination> dst = repicationConfig.get(destination.getReplicaId());
        if (!dst.isPresent()) {
            LOG.info("Cannot find destination configuration for replica {} skipping project {}",
                    destination.getReplicaId(), projectName.get());
            return false;
        }
        // The repository is opened only to prove that it exists and is closed again by
        // try-with-resources; a missing one lands in the RepositoryNotFoundException branch.
        try (Repository repository = gitRepositoryManager.openRepository(projectName)) {
            // The push is scheduled only after the add-project command succeeded on every admin
            // URL of the replica.
            if (!replicaDisabler.enable(projectName, destination)) {
                return false;
            }
            // The cast requires the configured object to be a replication Destination; a
            // ClassCastException would land in the generic catch and return false.
            replicationQueue.pushReference((Destination) dst.get(), projectName, "..all..");
            LOG.trace("Pushing reference for {}", projectName);
            return true;
        } catch (RepositoryNotFoundException e) {
            LOG.debug("Cannot open repository {}", projectName.get(), e);
        } catch (Exception e) {
            String msg = String.format("Failed to create or enable repository %s, at %s", projectName.get(), destination.getReplicaId());
            LOG.error(msg, e);
        }
        return false;
    }
}
