/*
 * Fans out refresh requests for users, project roles, user groups, SSH keys or a full sync to
 * every configured replica. Each public method turns its argument into a REST URL part. propagate
 * then enqueues that part once per destination in the configuration cache, but only when this
 * instance runs in MASTER mode.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.RestApiUrls;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshRequestPropagator {

    private final ReplicationMode replicationMode;
    private final ReplicationRefreshQueue refreshQueue;
    private final TeamForgeDestintationConfigurationCache replicationConfig;

    @Inject
    RefreshRequestPropagator(ReplicationMode replicationMode,
                             ReplicationRefreshQueue refreshQueue,
                             TeamForgeDestintationConfigurationCache replicationConfig) {
        this.replicationMode = replicationMode;
        this.refreshQueue = refreshQueue;
        this.replicationConfig = replicationConfig;
    }

    public void propagateUserRefresh(String username) {
        propagate(RestApiUrls.getUserRefreshUrl(username));
    }

    public void propagateRoleRefresh(String roleId) {
        propagate(RestApiUrls.getProjectRolesRefreshUrl(roleId));
    }

    public void propagateUserGroupRefresh(String groupId) {
        propagate(RestApiUrls.getUserGroupRefreshUrl(groupId));
    }

    public void propagateUserSshKeysRefresh(String username) {
        propagate(RestApiUrls.getUserKeySyncUrl(username));
    }

    public void propagateFullSync() {
        propagate(RestApiUrls.getFullRefreshUrl());
    }

    private void propagate(String urlPart) {
        // On any non-master instance the call is a silent no-op, so refreshes are not forwarded
        // from there.
        if (replicationMode != ReplicationMode.MASTER) {
            return;
        }

        // With an empty cache nothing is queued; two destinations give two queue entries for the
        // same URL part.
        for (TeamForgeDestinationConfiguration dst : replicationConfig.getAll()) {
            refreshQueue.enque(dst, urlPart);
        }
    }
}
