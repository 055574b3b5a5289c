package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.providers.ReplicationPermissionsEnsurer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures the replica All-Projects config: internal groups, integration user,
 * replication permissions and replication user
 */
@Singleton
public class ReplicaAllProjectsEnsurer {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicaAllProjectsEnsurer.class);
    private final InternalGroupRestorer internalGroupRestorer;
    private final IntegrationUserEnsurer integrationUserEnsurer;
    private final ReplicationUserEnsurer replicationUserEnsurer;
    private final ReplicationPermissionsEnsurer replicationPermissionEnsurer;

    @Inject
    ReplicaAllProjectsEnsurer(InternalGroupRestorer internalGroupRestorer,
                              IntegrationUserEnsurer integrationUserEnsurer,
                              ReplicationUserEnsurer replicationUserEnsurer,
                              ReplicationPermissionsEnsurer replicationPermissionEnsurer) {
        this.internalGroupRestorer = internalGroupRestorer;
        this.integrationUserEnsurer = integrationUserEnsurer;
        this.replicationUserEnsurer = replicationUserEnsurer;
        this.replicationPermissionEnsurer = replicationPermissionEnsurer;
    }

    /**
     * Tries to ensure the replica All-Projects config
     * @return true if the replication user was ensured successfully, false otherwise
     */
    public boolean ensure() {
        LOG.info("Ensuring replica All-Projects config - started");
        try {
            // set up the internal groups first
            internalGroupRestorer.restoreAllProjects();
            // now create integration user and ensure replication user is set up:
            integrationUserEnsurer.run();
            replicationPermissionEnsurer.ensure();
            // give it one try
            return ensureReplicaUser();
        } finally {
            LOG.info("Ensuring replica All-Projects config - finished");
        }

    }

    /**
     * Single attempt with no retry. Any status other than SUCCESS gives false.
     */
    private boolean ensureReplicaUser() {
        ReplicationUserEnsurer.Status status = replicationUserEnsurer.ensure();
        LOG.info("Ensuring replication user return with: {}", status);
        return ReplicationUserEnsurer.Status.SUCCESS == status;
    }
}
