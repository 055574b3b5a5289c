/*
 * Recomputes a few ConfigurationModule values on demand by calling its provider methods directly
 * with the injected config, version provider and GerritKiller. This bypasses the injector's
 * singleton bindings, so each call reads the config and queries the version again. Two getters
 * return Optional timeouts that become absent once the server supports the matching kind of event.
 */
package com.galroto.gerrit.annotations;

import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Optional;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.eclipse.jgit.lib.Config;

/**
 * Gives access to some of {@link ConfigurationModule}'s values by calling its
 * methods with the injected server config and a provider of
 * {@link TeamForgeVersionDiscoverer}.
 */
public class ConfigurationModuleHelper {
    private final Config config;
    private final GerritKiller gerritKiller;
    private final ConfigurationModule configModule;
    private final Provider<TeamForgeVersionDiscoverer> versionProvider;

    @Inject
    ConfigurationModuleHelper(GerritKiller gerritKiller,
                              ConfigurationModule configModule,
                              @GerritServerConfig Config config,
                              Provider<TeamForgeVersionDiscoverer> versionProvider) {
        this.gerritKiller = gerritKiller;
        this.configModule = configModule;
        this.config = config;
        this.versionProvider = versionProvider;
    }

    public long getCredentialCacheTimeOut() {
        return configModule.getCredentialCacheTimeOut(config);
    }

    public boolean getSyncProjectHerarchy() {
        return configModule.getSyncProjectHerarchy(config, versionProvider);
    }

    /**
     * Absent when team events are supported (version code 81 or more); otherwise the
     * teamCachesTimout value, with a default of 60 in Constants.DEFAULT_TIME_UNIT.
     */
    public Optional<Long> getTeamCachesTimeOut() {
        return getTeamEventsSupported()
            ? Optional.<Long>absent()
            : Optional.of(configModule.getTeamCachesTimeOut(config));
    }

    /**
     * Each call can invoke gerritKiller again when replication is disabled but the mode is SLAVE.
     */
    public ReplicationMode getReplicationMode() {
        return configModule.getReplicationMode(gerritKiller, config, versionProvider);
    }

    public boolean getTeamEventsSupported() {
        return configModule.getTeamEventsSupported(versionProvider);
    }

    public boolean getOrcNotificationsSupported() {
        return configModule.getOrcNotificationsSupported(config, versionProvider);
    }

    public boolean getSystemEventsSupported() {
        return configModule.getSystemEventsSupported(versionProvider);
    }

    /**
     * Absent once external system events are supported at VERSION_1610 or later; otherwise the
     * scmAdapterParamsCacheTimeout value.
     */
    public Optional<Long> getTeamForgeScmAdapterParametersCacheTimeout() {
        return getSystemEventsSupported()
            ? Optional.<Long>absent()
            : Optional.of(configModule.getTeamForgeScmAdapterParametersCacheTimeout(config));
    }
}
