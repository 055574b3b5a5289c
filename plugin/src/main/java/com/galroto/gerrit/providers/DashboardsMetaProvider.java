/*
 * Injectable wrapper that hands dashboard lookups to the DashboardsMeta server factory, so callers
 * depend on this class instead of the factory.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.DashboardsMeta;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;

/**
 * The dashboards of a TeamForge project, read from the Gerrit project that stands for it.
 */
@Singleton
public class DashboardsMetaProvider {

    private final DashboardsMeta.Server dashboardsServer;

    @Inject
    DashboardsMetaProvider(DashboardsMeta.Server dashboardsServer) {
        this.dashboardsServer = dashboardsServer;
    }

    public DashboardsMeta get(String gerritProjectName, String tfProjectId, String projectPath)
            throws IOException, ConfigInvalidException {
        // Each call creates a new DashboardsMeta and nothing is cached here. IO and config errors
        // from the factory reach the caller unchanged.
        return dashboardsServer.create(gerritProjectName, tfProjectId, projectPath);
    }
}
