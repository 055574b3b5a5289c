package com.galroto.gerrit.replication;

import com.galroto.gerrit.providers.RefsMetaProvider;

/**
 * Makes sure that the replication config is in place for replicating a newly received project
 */
public interface ReplicationConfigEnsurer {

    /**
     * Makes sure that the replication config is in place for replicating the newly received project
     *
     * @param repoName the name of the project being updated
     * @param refsMeta the refs/meta/config reference
     */
    void ensure(String repoName, RefsMetaProvider.RefsMeta refsMeta);
}
