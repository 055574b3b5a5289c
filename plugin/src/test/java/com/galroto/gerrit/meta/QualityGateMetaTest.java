package com.galroto.gerrit.meta;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.integrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.storePassword;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.Field;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.junit.Before;
import org.junit.Test;

import teamforge.standin.TeamForgeStandIn;

/**
 * The quality gate of a project, saved through the sync plugin's project metadata, is the rules.pl
 * Gerrit reads from refs/meta/config.
 */
@TestPlugin(name = "teamforge-sync",
        sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
        httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class QualityGateMetaTest extends LightweightPluginDaemonTest {
    private static final String RULES =
            "submit_rule(Z):-cn:workflow('<gerritWorkflow name=\"Two reviewers\"/>', Z).";

    @Inject
    private SecureStore secureStore;

    @Inject
    private SitePaths sitePaths;

    @ConfigSuite.Default
    public static Config teamForgeConfig() throws Exception {
        TeamForgeStandIn teamForge = startStandIn(copyExampleData());

        Config cfg = standInConfig(teamForge.port());
        cfg.setString("teamforge", null, "syncListenUrl", listenUrl(freePort()));
        return cfg;
    }

    @Override
    @Before
    public void setUp() throws Exception {
        storePassword(sitePaths, secureStore);
        // The external system of this Gerrit, recorded beside the repositories (the test server's
        // gerrit.basePath is "git") as the sync plugin's init step does.
        integrationConfig(sitePaths).save();
        super.setUp();
    }

    @Test
    public void qualityGateIsWrittenAsRulesPlAndReadBack() throws Exception {
        Injector injector = pluginInjector();
        RefsMetaProvider refsMeta = injector.getInstance(RefsMetaProvider.class);
        save(injector, refsMeta.getConfig(project), RULES);

        assertEquals(RULES, refsMeta.getConfig(project).qualityGateMeta().getQualityGate());
        ObjectId rulesId = projectCache.get(project).getConfig().getRulesId();
        try (Repository repo = repoManager.openRepository(project)) {
            assertEquals(RULES, new String(repo.open(rulesId).getBytes(), UTF_8));
        }

        // Removing the gate removes rules.pl.
        save(injector, refsMeta.getConfig(project), null);
        assertNull(projectCache.get(project).getConfig().getRulesId());
    }

    private static void save(Injector injector, RefsMetaProvider.RefsMeta.Config config, String gate)
            throws Exception {
        config.qualityGateMeta().setQualityGate(gate);
        injector.getInstance(RepositoryConfigSaver.class).save(config.qualityGateMetaConfigUpdate(),
                config.qualityGateMetaConfig(), config.projectConfig().getProject());
    }

    private Injector pluginInjector() throws Exception {
        Field plugin = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        return ((Plugin) plugin.get(this)).getSysInjector();
    }
}
