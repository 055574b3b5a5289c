/*
 * Runs the full setup for one parent repository as a fixed sequence of steps. First access
 * sections, then dashboards, then the parent link. After that come three steps keyed only by the
 * TeamForge project id: loading the access-level cache, creating the linked application and
 * refreshing webhook configuration. The access and dashboards configurators log their checked
 * failures instead of throwing, so a failed config update there does not stop the later steps.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.ProjectAccessLevelCache;
import com.galroto.gerrit.webhooks.WebhooksConfigRefresher;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class ParentRepositoryConfigurator {
    private final ParentRepositoryAccessConfigurator accessConfigurator;
    private final ParentRepositoryDashboardsConfigurator dashboardsConfigurator;
    private final ParentRepositoryParentConfigurator parentConfigurator;
    private final ProjectAccessLevelCache accessLevelCache;
    private final CachedProjectLinkedApplicationCreator linkedApplicationCreator;
    private final WebhooksConfigRefresher webhooksRefresher;

    @Inject
    ParentRepositoryConfigurator(
        ParentRepositoryAccessConfigurator accessConfigurator,
        ParentRepositoryDashboardsConfigurator dashboardsConfigurator,
        ParentRepositoryParentConfigurator parentConfigurator,
        ProjectAccessLevelCache accessLevelCache,
        CachedProjectLinkedApplicationCreator linkedApplicationCreator,
        WebhooksConfigRefresher webhooksRefresher)
    {
        this.accessConfigurator = accessConfigurator;
        this.dashboardsConfigurator = dashboardsConfigurator;
        this.parentConfigurator = parentConfigurator;
        this.accessLevelCache = accessLevelCache;
        this.linkedApplicationCreator = linkedApplicationCreator;
        this.webhooksRefresher = webhooksRefresher;
    }

    /**
     * The access and parent steps take the project name as a String, while the dashboards step
     * takes the NameKey. The dashboards step does nothing when projectPath is absent.
     */
    void configure(Project gerritProject, Project.NameKey parentProj, Optional<String> projectPath, String tfProjectId) {
        String name = gerritProject.getName();
        accessConfigurator.configure(name, tfProjectId);
        dashboardsConfigurator.configure(gerritProject.getNameKey(), projectPath, tfProjectId);
        parentConfigurator.configure(name, parentProj);
        // The cache load runs after the config writes above, so it comes after the access changes
        // for this project id.
        accessLevelCache.load(tfProjectId);
        linkedApplicationCreator.createLinkedApp(tfProjectId);
        webhooksRefresher.refreshConfiguration(tfProjectId);
    }
}
