package com.galroto.gerrit.meta;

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

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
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
        Path example = Paths.get(System.getProperty("basedir", "."), "../stubs/teamforge/data/example.json");
        Path file = Files.createTempDirectory("teamforge").resolve("teamforge.json");
        Files.copy(example, file);
        TeamForgeStandIn teamForge = new TeamForgeStandIn(0, file);
        teamForge.start();

        Config cfg = new Config();
        cfg.setString("teamforge", null, "url", "http://127.0.0.1:" + teamForge.port());
        cfg.setString("teamforge", null, "soap", "http://127.0.0.1:" + teamForge.port());
        cfg.setString("teamforge", null, "username", "admin");
        try (ServerSocket s = new ServerSocket(0)) {
            cfg.setString("teamforge", null, "syncListenUrl", "http://127.0.0.1:" + s.getLocalPort() + "/");
        }
        return cfg;
    }

    @Override
    @Before
    public void setUp() throws Exception {
        Files.createDirectories(sitePaths.etc_dir);
        secureStore.set("teamforge", null, "password", "admin");
        // The external system of this Gerrit, recorded beside the repositories (the test server's
        // gerrit.basePath is "git") as the sync plugin's init step does.
        File integration = sitePaths.resolve("git").resolve("teamforge-integration.config").toFile();
        integration.getParentFile().mkdirs();
        FileBasedConfig cfg = new FileBasedConfig(integration, FS.DETECTED);
        cfg.load();
        cfg.setString("teamforge", null, "externalSystemId", "exsy1001");
        cfg.save();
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
