/*
 * Sets up dashboards for one project, but only when a project path is given. It loads the
 * dashboards meta and the project config. It removes dashboard sections belonging to other project
 * ids, strips default access permissions through the remover, merges in this project's dashboard
 * access sections and sets a default dashboard if none exists. It then saves the project config
 * and the dashboards meta together through one applier call. Load and save failures are logged and
 * a lock failure is treated as already applied, so nothing is thrown to the caller.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.meta.DashboardsMeta;
import com.galroto.gerrit.providers.DashboardRefProvider;
import com.galroto.gerrit.providers.DashboardsMetaProvider;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ParentRepositoryDashboardsConfigurator {
    private static final Logger LOG = LoggerFactory.getLogger(ParentRepositoryDashboardsConfigurator.class);

    private final RefsMetaProvider refsMetaProvider;
    private final RepositoryUpdateApplier repoUpdateApplier;
    private final ParentRepositoryProjDashboardAccessProvider dashboardsAccessProvider;
    private final DashboardsMetaProvider dashboardsConfigProvider;
    private final DashboardRefProvider dashboardRefProvider;
    private final DifferentProjectDashboardSectionRemover differentProjectDashboardSectionRemover;
    private final DefaultAccessPermissionsRemover dapRemover;

    @Inject
    ParentRepositoryDashboardsConfigurator(
        final RefsMetaProvider refsMetaProvider,
        RepositoryUpdateApplier repoUpdateApplier,
        ParentRepositoryProjDashboardAccessProvider dashboardsAccessProvider,
        DashboardsMetaProvider dashboardsConfigProvider,
        DashboardRefProvider dashboardRefProvider,
        DifferentProjectDashboardSectionRemover differentProjectDashboardSectionRemover,
        DefaultAccessPermissionsRemover dapRemover)
    {
        this.refsMetaProvider = refsMetaProvider;
        this.repoUpdateApplier = repoUpdateApplier;
        this.dashboardsAccessProvider = dashboardsAccessProvider;
        this.dashboardsConfigProvider = dashboardsConfigProvider;
        this.dashboardRefProvider = dashboardRefProvider;
        this.differentProjectDashboardSectionRemover = differentProjectDashboardSectionRemover;
        this.dapRemover = dapRemover;
    }

    void configure(Project.NameKey nameKey, Optional<String> projectPath, String tfProjectId) {
        // With no path, nothing happens, including the default-dashboard step.
        if(!projectPath.isPresent()) {
            return;
        }

        String gerritProjectName = nameKey.get();
        String path = projectPath.get();
        try {
            // Loaded before the project config, so a failure here leaves the project config
            // untouched.
            DashboardsMeta dashboardsConfig = dashboardsConfigProvider.get(gerritProjectName, tfProjectId, path);
            RefsMetaProvider.RefsMeta.Config projectMeta = refsMetaProvider.getConfig(nameKey);
            ProjectConfig config = projectMeta.projectConfig();
            differentProjectDashboardSectionRemover.remove(config, tfProjectId);
            // The merge receives the sections returned by the remover, not the raw config
            // sections.
            Iterable<AccessSection> existingAccessSections = dapRemover.apply(config.getAccessSections(), tfProjectId);
            AccessHelper.mergeConfiguration(config, dashboardsAccessProvider.get(path, tfProjectId), existingAccessSections);
            // Edits the Project held by the config loaded above, so the change is saved by the
            // apply call that follows.
            configureDefaultDashboard(config.getProject(), projectPath.get(), tfProjectId);
            // Both the project config and the dashboards meta go to one apply call, so they are
            // written together.
            repoUpdateApplier.apply(projectMeta, dashboardsConfig);
        } catch (RepositoryNotFoundException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (IOException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (ConfigInvalidException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (RepositoryConfigSaver.LockFailureException e) {
            LOG.info("Parent Repository Dashboards configuration was already applied for repo {}", gerritProjectName);
        }
    }

    private void configureDefaultDashboard(Project project, String projectPath, String tfProjectId) {
        // Any non-empty existing value is kept. Only a null or empty default is filled in.
        if (!Strings.isNullOrEmpty(project.getDefaultDashboard()))
            return; // Do not overwrite.

        // The value is the dashboard ref followed by a colon and the dashboard title. If the
        // provider returns X, the stored value is X:All  My Changes, with the title's double space
        // kept as written.
        String dashboardPath = String.format("%s:%s", dashboardRefProvider.get(tfProjectId, projectPath), "All  My Changes");
        project.setDefaultDashboard(dashboardPath);
    }

    private void logExceptionDuringRepoConfigUpdate(Exception e) {
        LOG.error("Exception was thrown during project configuration update", e);
    }
}
