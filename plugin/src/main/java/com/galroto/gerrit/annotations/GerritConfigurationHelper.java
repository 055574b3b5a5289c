/*
 * Reads the TeamForge integration account name straight from gerrit.config, the Config injected
 * with @GerritServerConfig, for callers that cannot inject the configured value.
 */
package com.galroto.gerrit.annotations;

import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;

/**
 * Reads [teamforge] values for code that has no ConfigurationModule in its injector.
 */
@Singleton
public class GerritConfigurationHelper {
    private final Config config;

    @Inject
    GerritConfigurationHelper(@GerritServerConfig Config config) {
        this.config = config;
    }

    /**
     * The TeamForge integration account, teamforge.username.
     */
    public String getIntegrationAccountName() {
        // JGit's Config.getString returns null when the option is unset, so callers must handle
        // null.
        return config.getString("teamforge", null, "username");
    }
}
