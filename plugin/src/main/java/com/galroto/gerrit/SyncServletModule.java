package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.httpd.HttpdServletModule;
import com.galroto.gerrit.services.SyncServiceModule;
import com.galroto.gerrit.servlets.FullSyncServlet;
import com.galroto.gerrit.servlets.HealthServlet;
import com.galroto.gerrit.servlets.RefreshProjectServlet;
import com.galroto.gerrit.servlets.RefreshRepositoriesServlet;
import com.galroto.gerrit.servlets.RefreshRoleServlet;
import com.galroto.gerrit.servlets.RefreshSlavesRepositoryServlet;
import com.galroto.gerrit.servlets.RefreshSlavesServlet;
import com.galroto.gerrit.servlets.RefreshSshKeysServlet;
import com.galroto.gerrit.servlets.RefreshSystemServlet;
import com.galroto.gerrit.servlets.RefreshTeamServlet;
import com.galroto.gerrit.servlets.RefreshUserGroupServlet;
import com.galroto.gerrit.servlets.RefreshUserServlet;
import com.galroto.gerrit.servlets.SlavesFullSyncServlet;
import com.galroto.gerrit.servlets.StatusServlet;
import com.galroto.gerrit.servlets.TryFindGerritProjectServlet;

public class SyncServletModule extends HttpdServletModule {
    /**
     * Read during bindServlets to decide which optional endpoints are served.
     */
    private final ConfigurationModuleHelper configurationHelper;

    public SyncServletModule(ConfigurationModuleHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void bindServlets() {
        install(new SyncServiceModule());
        serve(RestApiUrls.getStatusUrl()).with(StatusServlet.class);
        serve(RestApiUrls.getHealthUrl()).with(HealthServlet.class);
        serve(RestApiUrls.getProjectUrl("*"))
            .with(TryFindGerritProjectServlet.class);

        // add <teamforge_app_url>/refresh URLs
        serve(RestApiUrls.getFullRefreshUrl()).with(FullSyncServlet.class);

        // TeamForge hooks
        serve(RestApiUrls.getUserRefreshUrl("*"))
            .with(RefreshUserServlet.class);
        serve(RestApiUrls.getRepoRefreshUrl("*"))
        .with(RefreshRepositoriesServlet.class);
        serve(RestApiUrls.getUserGroupRefreshUrl("*"))
            .with(RefreshUserGroupServlet.class);
        serve(RestApiUrls.getProjectRolesRefreshUrl("*"))
            .with(RefreshRoleServlet.class);
        serve(RestApiUrls.getProjectRefreshUrl("*"))
        .with(RefreshProjectServlet.class);

        serveRegex(RestApiUrls.getUserKeySyncUrl(".*"))
            .with(RefreshSshKeysServlet.class);

        if (configurationHelper.getTeamEventsSupported()) {
            serve(RestApiUrls.getTeamRefreshUrl("*"))
                .with(RefreshTeamServlet.class);
        }

        if (configurationHelper.getSystemEventsSupported()) {
            serve(RestApiUrls.getSystemRefreshUrl())
                .with(RefreshSystemServlet.class);
        }

        // Everything below this point is served only in MASTER mode, so a route added after this
        // line is skipped in every other mode.
        if(ReplicationMode.MASTER != configurationHelper.getReplicationMode())
            return;

        serve(RestApiUrls.getSlavesFullRefreshUrl())
            .with(SlavesFullSyncServlet.class);
        // Matches "/refresh/slaves/replica0001" but not "replica12", which has fewer than four
        // digits, or a path with a further segment.
        serveRegex(RestApiUrls.getSlavesRefreshUrl("replica\\d{4,}"))
		    .with(RefreshSlavesServlet.class);
        serveRegex(RestApiUrls.getSlavesRepositoryRefreshUrl(".*", ".*"))
		    .with(RefreshSlavesRepositoryServlet.class);
    }
}
