/*
 * Turns the teamforge section of the server config, the secure store and the discovered TeamForge
 * version into Guice bindings. Each binding is keyed by a binding annotation and is a singleton,
 * so its value is computed once per injector. configure() binds nothing; every binding comes from
 * a @Provides method. Plain options read one key with a fixed default, and feature flags combine
 * an option with a minimum version code. Some results feed later ones: the max diff size feeds the
 * notification size, and the replication mode feeds LFS support.
 */
package com.galroto.gerrit.annotations;

import static com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer.Version.VERSION_1610;
import static com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer.Version.VERSION_167;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.providers.ExternalSystemIdProvider;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.ConfigUtil;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Config;

public class ConfigurationModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    /**
     * Returns null when teamforge.url is unset, because getTeamForgeConfigOption passes no
     * default; the soap endpoint and the username below behave the same way.
     */
    @Provides @Singleton @TeamForgeUrl
    String getTeamForgeUrl(@GerritServerConfig Config config) {
        return getTeamForgeConfigOption(config, "url");
    }

    @Provides @Singleton @TeamForgeSoap
    String getTeamForgeSoap(@GerritServerConfig Config config) {
        return getTeamForgeConfigOption(config, "soap");
    }

    @Provides @Singleton
    @TeamForgeIntegrationUser
    String getTeamForgeIntertationUser(@GerritServerConfig Config config) {
        return getTeamForgeConfigOption(config, "username");
    }

    @Provides @Singleton
    @TeamForgeExternalSystemId
    String getTeamForgeExternalSystemId(ExternalSystemIdProvider provider) {
        return provider.get();
    }

    /**
     * The password and the shared secret come from the secure store, not the plain config, under
     * section teamforge with no subsection.
     */
    @Provides @Singleton
    @TeamForgeIntegrationPassword
    String getTeamForgeIntegrationPassword(SecureStore secureStore) {
        return secureStore.get("teamforge", null, "password");
    }

    @Provides @Singleton
    @TeamForgeSharedSecret
    String getTeamForgeSharedSecret(SecureStore secureStore) {
        return secureStore.get("teamforge", null, "scmSharedSecret");
    }

    /**
     * getTimeUnit accepts a value with a unit suffix and converts it to
     * Constants.DEFAULT_TIME_UNIT. When refreshTimeout is absent, the default 3600 is taken as
     * already being in that unit. The other time options below work the same way.
     */
    @Provides @Singleton
    @FullSyncTimeOut
    long getFullSyncTimeout(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "refreshTimeout", 3600, Constants.DEFAULT_TIME_UNIT);
    }

    /**
     * Defaults are 3 retries and 9 parallel remote calls when the keys are absent. No range check
     * is made, so zero or negative values pass through as written.
     */
    @Provides @Singleton @MaximumRemoteCallRetry
    int getMaximumRetmoteCallRetry(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "maxRemoteCallRetry", 3);
    }

    @Provides @Singleton @ParallelRemoteCallLimit
    int getParallerlRemoteCallLimit(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "parallelRemoteCallLimit", 9);
    }

    @Provides @Singleton @CredentialCache
    boolean getCredentialCache(@GerritServerConfig Config config) {
        return config.getBoolean("teamforge", "credentialsCache", true);
    }

    @Provides @Singleton @CredentialCacheTimeOut
    long getCredentialCacheTimeOut(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "credentialsCacheTimeOut", 3600, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides @Singleton @ReconnectInterval
    long getReconnectInterval(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "reconnectInterval", 30, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides @Singleton @SyncServerListenUri
    URI getSynServerListenUrl(@GerritServerConfig Config config) {
        String listenUrl = config.getString("teamforge", null, "syncListenUrl");
        if (Strings.isNullOrEmpty(listenUrl)) {
            listenUrl = String.format("http://*:%d/", 9081);
        }
        try {
            return new URI(listenUrl);
        } catch (URISyntaxException e) {
            String msg = String.format(
                    "Invalid teamforge.syncListenUrl: %s", listenUrl);
            throw new IllegalArgumentException(msg, e);
        }
    }

    @Provides @Singleton @TeamForgeJumboPushThreshold
    Integer getJumboPushThreshold(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "jumboPushThreshold", 30);
    }

    @Provides @Singleton @TeamForgeMaxDiffSize
    Integer getMaxDiffSize(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "maxDiffSize", 25000);
    }

    @Provides @Singleton @TeamForgeMaxFilesNumber
    Integer getMaxFilesNumber(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "maxFilesListedInTFCommitObject", 250);
    }

    @Provides @Singleton @TeamForgeAllowPushIfConnectionIsDown
    Boolean getAllowPushIfTfIsDown(@GerritServerConfig Config config) {
        return config.getBoolean("teamforge", "allowPushIfTeamForgeConnectionIsDown", false);
    }

    @Provides @Singleton @MaxPythonExecutors
    int getMaxPythonExecutors(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "notificationMaxPythonExecutors", 2);
    }

    @Provides @Singleton @MaxOrchestrateExecutors
    int getMaxOrchestrateExecutors(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "notificationMaxOrchestrateExecutors", 2);
    }

    @Provides @Singleton @MaxRabbitMqExecutorsFactor
    int getMaxRabbitMqExecutorsFactor(@GerritServerConfig Config config) {
        return config.getInt("teamforge", "notificationMaxRabbitMQExecutorsFactor", 2);
    }

    @Provides @Singleton @MaxRabbitMqThreadIdleTime
    long getMaxRabbitMqThreadIdleTime(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null, "notificationMaxRabbitMQThreadIdleTime",
                3 * 60, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides @Singleton @MaxRabbitMqConnectionIdleTime
    long getMaxRabbitMqConnectionIdleTime(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null, "notificationMaxRabbitMQConnectionIdleTime",
                5 * 60, Constants.DEFAULT_TIME_UNIT);
    }

    /**
     * An empty notificationGitMultiMailPyPath is treated like a missing one, so the fixed library
     * path is used in both cases.
     */
    @Provides @Singleton @GitMultiMailPyPath
    String getGitMultiMailPyPath(@GerritServerConfig Config config) {
        String opt  = config.getString("teamforge", null, "notificationGitMultiMailPyPath");
        if (!Strings.isNullOrEmpty(opt)) {
            return opt;
        }
        return "/opt/galroto/gerrit/lib/";
    }

    /**
     * Defaults to the resolved max diff size, not a constant. With neither key set the result is
     * 25000; setting only maxDiffSize to 40000 makes this 40000 too.
     */
    @Provides @Singleton @NotificationMaxSize
    int getNotificationMaxSize(@GerritServerConfig Config config,
        @TeamForgeMaxDiffSize int maxDiffSize) {
        return config.getInt("teamforge", null, "notificationMaxSize", maxDiffSize);
    }

    /**
     * The default follows the TeamForge version: at VERSION_167 or later, hierarchy sync is on
     * unless syncTeamForgeProjectHierarchy turns it off; below that, the option must be set to
     * enable it. The Provider's get() yields the discoverer, and the discoverer's get() yields the
     * version whose code is compared.
     */
    @Provides @Singleton @TeamForgeSyncProjectHierarchy
    Boolean getSyncProjectHerarchy(@GerritServerConfig Config config,
        Provider<TeamForgeVersionDiscoverer> discoverer) {
        boolean defaultValue = discoverer.get().get().code >= VERSION_167.code;
        return config.getBoolean("teamforge", "syncTeamForgeProjectHierarchy", defaultValue);
    }
    
    /**
     * Needs both the option (default false) and a version code of at least 80, so a true option
     * against an older server still yields false. createTFProjectLinkedApps and
     * supportDefaultAccessPermissions below follow the same rule, though linked apps default to
     * true.
     */
    @Provides
    @Singleton
    @TeamForgeSupportSiteWideRoles
    Boolean getSupportSiteWideRoles(@GerritServerConfig Config config,
        TeamForgeVersionDiscoverer discoverer) {
        boolean cfgOption =
            config.getBoolean("teamforge", "supportSiteWideRoles", false);
        return cfgOption && discoverer.get().code >= 80;
    }

    @Provides
    @Singleton
    @CommitProcessingTimeout
    long getCommitProcessingTimeout(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "commitProcessingTimeOut", 15*60, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides @Singleton @CreateTFProjectLinkedApps
    Boolean getCreateTFProjectLinkedApp(@GerritServerConfig Config config,
        TeamForgeVersionDiscoverer discoverer) {
        boolean cfgOption =
            config.getBoolean("teamforge", "createTFProjectLinkedApps", true);
        return cfgOption && discoverer.get().code >= 80;
    }

    @Provides @Singleton @TeamForgeSupportDefaultAccessPermission
    Boolean getSupportDefaultAccessPermissions(@GerritServerConfig Config config, 
        TeamForgeVersionDiscoverer discoverer) {
        boolean cfgOption =
            config.getBoolean("teamforge", "supportDefaultAccessPermissions", false);
        return cfgOption && discoverer.get().code >= 80;

    }

    /**
     * Teams need version code 80, team events need 81, and external system events need the code of
     * VERSION_1610. These thresholds are checked independently of each other.
     */
    @Provides @Singleton @TeamForgeTeamsSupported
    Boolean getTeamsSupported(TeamForgeVersionDiscoverer discoverer) {
        return discoverer.get().code >= 80;
    }

    @Provides @Singleton @TeamForgeTeamEventsSupported
    Boolean getTeamEventsSupported(Provider<TeamForgeVersionDiscoverer> discoverer) {
        return discoverer.get().get().code >= 81;
    }

    @Provides @Singleton @TeamForgeExternalSystemEventsSupported
    Boolean getSystemEventsSupported(Provider<TeamForgeVersionDiscoverer> discoverer) {
        return discoverer.get().get().code >= VERSION_1610.code;
    }

    /**
     * Depends on the ReplicationMode binding, so a server in SLAVE mode never reports LFS support,
     * whatever its version.
     */
    @Provides @Singleton @TeamForgeLfsSupported
    Boolean getTeamForgeLfsSupported(Provider<TeamForgeVersionDiscoverer> discoverer, ReplicationMode replication) {
        return discoverer.get().get().code >= VERSION_1610.code && ReplicationMode.SLAVE != replication;
    }
    
    /**
     * Orchestrate notifications default to on but also require version code 81 or higher.
     */
    @Provides @Singleton @OrcNotificationsSupported
    Boolean getOrcNotificationsSupported(@GerritServerConfig Config config, Provider<TeamForgeVersionDiscoverer> discoverer) {
        boolean cfgOption = config.getBoolean("teamforge", "supportOrchestrateNotifications", true);
        return cfgOption && discoverer.get().get().code >= 81;
    }

    /**
     * Bound as an unqualified long. ConfigurationModuleHelper also calls it directly and uses the
     * result only when team events are unsupported.
     */
    @Provides @Singleton
    long getTeamCachesTimeOut(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null, "teamCachesTimout",
                60, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides @Singleton @TeamForgeMenuHeader
    String getTeamForgeMenuHeader(@GerritServerConfig Config config) {
        String opt  = config.getString("teamforge", null, "teamForgeMenuHeader");
        if (!Strings.isNullOrEmpty(opt)) {
            return opt;
        }
        return "TeamForge";
    }

    @Provides @Singleton @TeamForgeEnsureStreamEventsForRegisteredUsers
    boolean getTeamForgeEnsureStreamEventsForRegisteredUsers(@GerritServerConfig Config config) {
        return config.getBoolean("teamforge", "ensureStreamEventsForRegisteredUsers", true);
    }

    @Provides @Singleton @TeamForgeEnsureAdminRightsForSiteAdmins
    boolean getTeamForgeEnsureAdminRightsForSiteAdmins(@GerritServerConfig Config config) {
        return config.getBoolean("teamforge", "ensureAdminRightsForSiteAdmins", true);
    }

    @Provides @Singleton @TeamForgeAllProjectsCleanup
    boolean getTeamForgeAllProjectsCleanUp(@GerritServerConfig Config config) {
        return config.getBoolean("teamforge", "performAllProjectsCleanup", true);
    }

    /**
     * replicationEnabled defaults to true and replicationMode to DISABLED. If replication is
     * disabled but the mode is SLAVE, gerritKiller is asked to stop Gerrit, and if that call
     * returns the result falls through to DISABLED. If replication is enabled with a non-DISABLED
     * mode, that mode is kept only at version code 81 or more; for example, enabled, SLAVE and
     * code 80 gives DISABLED. Every other combination also gives DISABLED.
     */
    @Provides @Singleton
    ReplicationMode getReplicationMode(GerritKiller gerritKiller, @GerritServerConfig Config config,
                                       Provider<TeamForgeVersionDiscoverer> versionProvider) {
        boolean replicationEnabled = config.getBoolean("teamforge", "replicationEnabled", true);
        ReplicationMode replicationMode = config.getEnum("teamforge", null, "replicationMode", ReplicationMode.DISABLED);
        if (!replicationEnabled && replicationMode == ReplicationMode.SLAVE) {
            gerritKiller.execute("Gerrit is misconfigured, cannot run with replicationMode=" +
                    ReplicationMode.SLAVE.name() + " and replicationEnabled=false");
        } else if (replicationEnabled && replicationMode != ReplicationMode.DISABLED) {
            if (versionProvider.get().get().code >= 81) {
                return replicationMode;
            }
        }
        return ReplicationMode.DISABLED;
    }

    /**
     * Using the internal code browser is the default from VERSION_167 on, and no config key
     * overrides it here.
     */
    @Provides @Singleton @TeamForgeDefaultUseInternalCodeBrowser
    Boolean getDefaultUseInternalCodeBrowser(Provider<TeamForgeVersionDiscoverer> discoverer) {
        return discoverer.get().get().code >= VERSION_167.code;
    }

    long getTeamForgeScmAdapterParametersCacheTimeout(@GerritServerConfig Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null, "scmAdapterParamsCacheTimeout",
                15*60, Constants.DEFAULT_TIME_UNIT);
    }

    /**
     * Reads a teamforge option with no subsection and no default, so an absent key gives null.
     */
    private String getTeamForgeConfigOption(Config config, String optionName) {
        return config.getString("teamforge", null, optionName);
    }

}
