/*
 * On a master instance, makes sure that every replica already replicating a project also
 * replicates that project's parent and the projects the hierarchy provider returns for that
 * parent. For each matching destination it reads the parent from the project's refs/meta/config
 * and builds a chain from the provider. It then adds each missing project to the destination
 * before forcing an initial sync. A failed sync removes the project again, so the configuration
 * keeps only projects whose sync succeeded.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.providers.ProjectHierarchyProvider;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ReplicationConfigEnsurerImpl implements ReplicationConfigEnsurer {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicationConfigEnsurerImpl.class);

    private final ReplicationMode replicationMode;
    private final ProjectHierarchyProvider hierarchyProvider;
    private final ReplicationForcer initialReplicationForcer;
    private final TeamForgeDestintationConfigurationCache replicationCfgCache;

    @Inject
    ReplicationConfigEnsurerImpl(ReplicationMode replicationMode,
                                 ProjectHierarchyProvider hierarchyProvider,
                                 ReplicationForcer initialReplicationForcer,
                                 TeamForgeDestintationConfigurationCache replicationConfigCache) {
        this.replicationMode = replicationMode;
        this.hierarchyProvider = hierarchyProvider;
        this.initialReplicationForcer = initialReplicationForcer;
        this.replicationCfgCache = replicationConfigCache;
    }

    @Override
    public void ensure(String repoName, RefsMetaProvider.RefsMeta refsMeta) {

        if (ReplicationMode.MASTER != replicationMode) {
            return;
        }

        for (TeamForgeDestinationConfiguration cfg : replicationCfgCache.getAll()) {
            if (!cfg.containsProject(repoName)) {
                // skip other replicas
                continue;
            }
            Project.NameKey newParent = refsMeta.config().projectConfig().getProject().getParent();
            // Copied into an ArrayList because the parent is inserted at the front. Example:
            // parent A with provider result [B, C] gives [A, B, C], which is reversed to [C, B,
            // A], so A is handled last.
            List<Project.NameKey> hierarchy = new ArrayList<>(hierarchyProvider.get(newParent.get()));
            hierarchy.add(0, newParent);
            ensureHierarchy(Lists.reverse(hierarchy), cfg);
        }
    }

    private void ensureHierarchy(List<Project.NameKey> hierarchy, TeamForgeDestinationConfiguration cfg) {
        for (Project.NameKey parent : hierarchy) {
            // Projects the destination already lists are skipped and not synced again.
            if (!cfg.containsProject(parent.get())) {
                // Added before the forced sync and removed again if it fails, so the configuration
                // does not keep a parent whose sync failed.
                cfg.addProject(parent.get());
                boolean syncStatus = initialReplicationForcer.forceSync(cfg, parent);
                if (!syncStatus) {
                    // Do not report error back to the user
                    cfg.removeProject(parent.get());
                    LOG.info("Failed to force synchronization of {} on {}", parent, cfg.getReplicaId());
                }
            }
        }
    }
}
