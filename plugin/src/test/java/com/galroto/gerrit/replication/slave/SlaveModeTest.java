package com.galroto.gerrit.replication.slave;

import static com.galroto.gerrit.TeamForgeStandInSupport.exampleJson;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.integrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.storePassword;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeData;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.project.EffectiveControl;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.junit.Before;
import org.junit.Test;

import teamforge.standin.TeamForgeStandIn;

/**
 * The sync plugin in replica mode: it comes up with the replication user TeamForge names, and a
 * projects refresh takes access away from a repository TeamForge stops replicating to it.
 */
@TestPlugin(name = "teamforge-sync",
        sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
        httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class SlaveModeTest extends LightweightPluginDaemonTest {
    private static Path dataFile;
    private static int teamForgePort;
    private static int syncPort;
    private static Config config;

    @Inject
    private SecureStore secureStore;

    @Inject
    private SitePaths sitePaths;

    @Inject
    private ProjectControl.GenericFactory projectControls;

    @Inject
    private IdentifiedUser.GenericFactory users;

    /**
     * Returns a config with replicationMode SLAVE and syncListenUrl on syncPort, layered on
     * standInConfig. After the first call it returns the same Config object unchanged.
     */
    @ConfigSuite.Default
    public static Config slaveConfig() throws Exception {
        // One stand-in and one replica for all tests of the class.
        if (config != null) {
            return config;
        }
        JsonObject data = exampleJson();
        syncPort = freePort();

        // The master's replication key, which the replication user gets.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // Generates a 2048-bit RSA pair with JSch and writes only the public half in
        // authorized-keys form, commented "gerrit@master". This is the single SSH key the first
        // test expects on the gerrit account.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePublicKey(key, "gerrit@master");
        // Assumes the example data's first external system has adapterParams holding parallel
        // "names" and "values" arrays; both are appended together so the new name and value sit at
        // matching positions.
        JsonObject params = data.getAsJsonArray("externalSystems").get(0).getAsJsonObject()
                .getAsJsonObject("adapterParams");
        params.getAsJsonArray("names").add("PublicKey");
        // trim drops the line end that writePublicKey puts after the key.
        params.getAsJsonArray("values").add(new String(key.toByteArray(), UTF_8).trim());

        // The id replica1001 is the same one setUp records as replicaId, which is how the plugin
        // finds its own row.
        JsonObject replica = new JsonObject();
        replica.addProperty("id", "replica1001");
        replica.addProperty("externalSystemId", "exsy1001");
        replica.addProperty("hostname", "127.0.0.1");
        replica.addProperty("port", 29418);
        replica.addProperty("consolePort", syncPort);
        replica.addProperty("ssl", false);
        JsonArray repositories = new JsonArray();
        // Both repositories start ACTIVE; the refresh test later removes the reps1001 row.
        repositories.add(replicated("reps1001"));
        repositories.add(replicated("reps1002"));
        replica.add("repositories", repositories);
        data.getAsJsonArray("replicas").add(replica);

        dataFile = writeData(data);
        TeamForgeStandIn teamForge = startStandIn(dataFile);
        teamForgePort = teamForge.port();

        Config cfg = standInConfig(teamForgePort);
        cfg.setString("teamforge", null, "replicationMode", "SLAVE");
        cfg.setString("teamforge", null, "syncListenUrl", listenUrl(syncPort));
        config = cfg;
        return cfg;
    }

    /**
     * One row of a replica's repository list, always with status ACTIVE.
     */
    private static JsonObject replicated(String repositoryId) {
        JsonObject row = new JsonObject();
        row.addProperty("repositoryId", repositoryId);
        row.addProperty("status", "ACTIVE");
        return row;
    }

    /**
     * Order matters: the password and the integration config must be on disk before super.setUp
     * starts the server and loads the plugin.
     */
    @Override
    @Before
    public void setUp() throws Exception {
        storePassword(sitePaths, secureStore);
        // The master's external system and this replica's id, recorded beside the repositories
        // (the test server's gerrit.basePath is "git"): the replica is registered already.
        FileBasedConfig integrationCfg = integrationConfig(sitePaths);
        integrationCfg.setString("teamforge", null, "replicaId", "replica1001");
        integrationCfg.save();
        super.setUp();
    }

    @Test
    public void projectNoLongerReplicatedIsHiddenByProjectsRefresh() throws Exception {
        // Exactly one key means the plugin gave the replication user the master key added in
        // slaveConfig.
        assertEquals(1, gApi.accounts().id("gerrit").listSshKeys().size());
        gApi.projects().create("alpha-repo");
        gApi.projects().create("beta-repo");

        // TeamForge stops replicating alpha-repo (reps1001) to this replica.
        JsonObject state = new JsonParser().parse(httpGet("http://127.0.0.1:" + teamForgePort + "/stub/state"))
                .getAsJsonObject();
        JsonArray repositories = state.getAsJsonArray("replicas").get(0).getAsJsonObject()
                .getAsJsonArray("repositories");
        // An explicit Iterator is used so rows can be removed while walking. Every row whose
        // repositoryId is reps1001 is dropped.
        for (Iterator<JsonElement> it = repositories.iterator(); it.hasNext();) {
            if ("reps1001".equals(it.next().getAsJsonObject().get("repositoryId").getAsString())) {
                it.remove();
            }
        }
        Files.write(dataFile, state.toString().getBytes(UTF_8));

        // httpGet asserts a 200 reply, so a failed refresh fails the test here rather than in the
        // state checks.
        httpGet("http://127.0.0.1:" + syncPort + "/api/refresh/projects");
        // That reps1001 maps to alpha-repo and reps1002 to beta-repo comes from the example data.
        assertEquals(ProjectState.HIDDEN, state("alpha-repo"));
        assertEquals(ProjectState.ACTIVE, state("beta-repo"));
    }

    /** Registered users may push for review on a master; on a replica they may only read. */
    @Test
    public void refsAreReadOnlyForNonAdministrators() throws Exception {
        // The control is built for the plain test user, not the administrator.
        ProjectControl control = projectControls.controlFor(project, users.create(user.getId()));
        // The factory comes from the plugin's own injector because it is bound there. The
        // EffectiveControl targets refs/for/refs/heads/master, the ref a push for review uses.
        RefController ref = pluginInjector().getInstance(RefControllerFactory.class)
                .create(control, new EffectiveControl(control, "refs/for/refs/heads/master"));
        assertTrue(ref.doCanPerform(Permission.READ, false, false));
        assertFalse(ref.doCanPerform(Permission.PUSH, false, false));
    }

    /** TeamForge users sign in to the replica too, through the GitWeb single sign-on. */
    @Test
    public void gitWebSsoSignsTheTeamForgeUserIn() throws Exception {
        // canonicalWebUrl ends with a slash, so the plugin path is appended directly; the query
        // names the repository, the user and a login token.
        HttpURLConnection c = (HttpURLConnection) new URL(canonicalWebUrl.get()
                + "plugins/teamforge-sync/gitweb-sso?p=alpha-repo.git&sfUsername=alice&sfLoginToken=sso-alice")
                .openConnection();
        // Redirects are not followed, so the cookie read below comes from the SSO endpoint's own
        // response.
        c.setInstanceFollowRedirects(false);
        // getHeaderField returns null when no Set-Cookie was sent, which makes this line throw and
        // fail the test.
        assertTrue(c.getHeaderField("Set-Cookie").contains("GerritAccount"));
    }

    /**
     * Reads the base class's private "plugin" field by reflection; this breaks if that field is
     * renamed.
     */
    private Injector pluginInjector() throws Exception {
        Field plugin = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        return ((Plugin) plugin.get(this)).getSysInjector();
    }

    /**
     * Reads the state from the project cache, so it reflects whatever the refresh wrote there.
     */
    private ProjectState state(String name) {
        return projectCache.get(new Project.NameKey(name)).getProject().getState();
    }

    /**
     * Fails on any status other than 200 before reading anything. The body is copied in 8 KiB
     * chunks until read returns -1 and then decoded as UTF-8.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        }
    }
}
