/*
 * Serves the GitWeb SSO servlet at /gitweb-sso* in every replication mode. When the configured
 * mode is not SLAVE, it also binds SyncGwtPlugin into the WebUiPlugin set.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.client.SyncGwtPlugin;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.WebUiPlugin;
import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

/**
 * Registers the GitWeb SSO servlet and, outside slave mode, the web UI plugin.
 */
public class TeamForgeAuthWebModule extends ServletModule {

    private final ConfigurationModuleHelper configurationHelper;

    @Inject
    TeamForgeAuthWebModule(ConfigurationModuleHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void configureServlets() {
        serve("/gitweb-sso*").with(TeamForgeGitWebSso.class);

        // The servlet is registered before this check, so slave instances still serve it and only
        // the UI plugin is skipped.
        if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
            return;
        }

        DynamicSet.bind(binder(), WebUiPlugin.class).to(SyncGwtPlugin.class);
    }
}
