/*
 * Satisfies the ensurer contract by doing nothing, so no replication configuration changes here.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.inject.Singleton;

@Singleton
class ReplicationConfigEnsurerNoOp implements ReplicationConfigEnsurer {
    @Override
    public void ensure(String repoName, RefsMetaProvider.RefsMeta refsMeta) {
    }
}
