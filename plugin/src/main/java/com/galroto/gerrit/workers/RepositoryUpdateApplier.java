/*
 * Saves a refs meta's project config together with either its TeamForge repo config or a
 * dashboards meta, using two separate `RepositoryConfigSaver` commits. The two commits are not
 * atomic. If the first one throws, the second is never attempted and its update is left unclosed.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.meta.DashboardsMeta;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
class RepositoryUpdateApplier {

    private final RepositoryConfigSaver configSaver;

    @Inject
    RepositoryUpdateApplier(RepositoryConfigSaver configSaver) {
        this.configSaver = configSaver;
    }

    public void apply(RefsMetaProvider.RefsMeta refsMeta) throws IOException, RepositoryConfigSaver.LockFailureException {
        ProjectConfig projectConfig = refsMeta.config().projectConfig();
        Project project = projectConfig.getProject();
        // The project config is committed first. Each `save` closes the update it was given, so
        // these updates cannot be reused afterwards.
        configSaver.save(refsMeta.config().metaDataUpdate(), projectConfig, project);
        configSaver.save(refsMeta.teamforge().repoConfigUpdate(), refsMeta.teamforge().config(), project);
    }

    /**
     * The same sequence as above, but the second commit writes dashboard metadata instead of the
     * TeamForge repo config.
     */
    public void apply(RefsMetaProvider.RefsMeta.Config config, DashboardsMeta dashboardsMeta) throws IOException, RepositoryConfigSaver.LockFailureException {
        ProjectConfig projectConfig = config.projectConfig();
        Project project = projectConfig.getProject();
        configSaver.save(config.metaDataUpdate(), projectConfig, project);
        configSaver.save(dashboardsMeta.getUpdate(), dashboardsMeta.getConfig(), project);
    }

}
