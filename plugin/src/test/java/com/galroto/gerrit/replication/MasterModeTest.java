package com.galroto.gerrit.replication;

import static com.galroto.gerrit.TeamForgeStandInSupport.exampleJson;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeData;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeIntegrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeSecureConfig;
import static com.google.common.truth.Truth.assertThat;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.extensions.api.projects.BranchInput;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.lib.Config;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.Description;

import teamforge.standin.TeamForgeStandIn;

/**
 * The sync plugin as a replication master: TeamForge's replica of the external system is a
 * destination of the repositories it replicates, and TeamForge hears of each replication.
 */
@TestPlugin(name = "teamforge-sync",
    sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
    httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class MasterModeTest extends LightweightPluginDaemonTest {
  /**
   * Limit for each waitFor loop, in seconds.
   */
  private static final long TIMEOUT_SECONDS = 60;

  private static TeamForgeStandIn standIn;
  private static SshServer replicaSsh;
  private static Path dataFile;
  private static int syncPort;
  private static Config config;

  @Inject private SitePaths sitePaths;

  @ConfigSuite.Default
  public static Config masterConfig() throws Exception {
    if (config != null) {
      return config;
    }
    // exampleJson parses anew, so adding to it leaves the example file unchanged.
    JsonObject data = exampleJson();
    // The replica's SSH server only shows its host key, which the master needs to push to it;
    // it lets no one in, so the pushes fail after their scheduling is reported.
    replicaSsh = SshServer.setUpDefaultServer();
    replicaSsh.setHost("127.0.0.1");
    replicaSsh.setPort(freePort());
    replicaSsh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Every password is refused, while the key provider generates a host key for the server to
    // show.
    replicaSsh.setPasswordAuthenticator((username, password, session) -> false);
    replicaSsh.start();
    JsonObject replica = new JsonObject();
    replica.addProperty("id", "replica1001");
    replica.addProperty("externalSystemId", "exsy1001");
    replica.addProperty("hostname", "127.0.0.1");
    replica.addProperty("port", replicaSsh.getPort());
    // consolePort is another free port that nothing is started on.
    replica.addProperty("consolePort", freePort());
    replica.addProperty("ssl", false);
    JsonObject alpha = new JsonObject();
    // reps1001 is listed as ACTIVE; it is the repository id the branch test expects in the
    // replica's events.
    alpha.addProperty("repositoryId", "reps1001");
    alpha.addProperty("status", "ACTIVE");
    JsonArray repositories = new JsonArray();
    repositories.add(alpha);
    replica.add("repositories", repositories);
    // The replica is appended to the example data's replicas array.
    data.getAsJsonArray("replicas").add(replica);
    // Written to a file of its own so replicaAddedInTeamForgeIsTakenOnByItsRefresh can rewrite it.
    dataFile = writeData(data);
    standIn = startStandIn(dataFile);
    syncPort = freePort();

    Config cfg = standInConfig(standIn.port());
    cfg.setString("teamforge", null, "syncListenUrl", listenUrl(syncPort));
    cfg.setString("teamforge", null, "replicationMode", "MASTER");
    config = cfg;
    return cfg;
  }

  @AfterClass
  public static void stopServers() throws Exception {
    standIn.stop();
    replicaSsh.stop(true);
  }

  /**
   * The master uploads the site's SSH host key to TeamForge when the plugin starts, so the key
   * goes into the site before.
   */
  @Override
  protected void beforeTest(Description description) throws Exception {
    writeSecureConfig(tempSiteDir.getRoot());
    super.beforeTest(description);
    writeIntegrationConfig(sitePaths);
    // The site's etc folder may not exist yet. A 2048-bit RSA private key goes to ssh_rsa, with
    // its public half in a .pub file beside it carrying the comment gerrit@master.
    Files.createDirectories(sitePaths.etc_dir);
    KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    key.writePrivateKey(sitePaths.ssh_rsa.toString());
    key.writePublicKey(sitePaths.ssh_rsa.toString() + ".pub", "gerrit@master");
  }

  @Test
  public void branchOfAReplicatedRepositoryIsScheduledForTheReplicaAndReported() throws Exception {
    // The start resets the replica's status in TeamForge.
    waitFor(() -> events("replica1001").contains("\"reset\""));
    // The full sync creates alpha-repo in Gerrit, which is then awaited.
    sync("/refresh");
    Project.NameKey alphaRepo = new Project.NameKey("alpha-repo");
    waitFor(() -> projectCache.get(alphaRepo) != null);
    grant(Permission.CREATE, alphaRepo, "refs/heads/*");

    gApi.projects().name(alphaRepo.get()).branch("replicated").create(new BranchInput());
    // Events are fetched separately for each check; the test passes once the replica's events hold
    // a started entry and mention reps1001.
    waitFor(() -> events("replica1001").contains("\"started\"") && events("replica1001").contains("reps1001"));
  }

  @Test
  public void replicaAddedInTeamForgeIsTakenOnByItsRefresh() throws Exception {
    JsonObject state = state();
    JsonObject replica = new JsonParser().parse(state.getAsJsonArray("replicas").get(0).toString()).getAsJsonObject();
    replica.addProperty("id", "replica1002");
    // The copied events go, so replica1002's events can only come from its own refresh.
    replica.remove("events");
    state.getAsJsonArray("replicas").add(replica);
    // Rewriting the data file is how the replica appears on the TeamForge side; the refresh hook
    // below then tells the plugin about it.
    Files.write(dataFile, state.toString().getBytes(UTF_8));

    sync("/refresh/slaves/replica1002");
    waitFor(() -> events("replica1002").contains("\"reset\""));
  }

  /** The replication events TeamForge recorded for a replica. */
  private static String events(String replicaId) throws Exception {
    // Returns the events array as JSON text, or an empty string for an unknown replica or one
    // without events. The contains checks of callers then simply stay false until the events
    // appear.
    for (JsonElement replica : state().getAsJsonArray("replicas")) {
      JsonObject r = replica.getAsJsonObject();
      if (r.get("id").getAsString().equals(replicaId) && r.has("events")) {
        return r.get("events").toString();
      }
    }
    return "";
  }

  private static JsonObject state() throws Exception {
    return new JsonParser().parse(httpGet("http://127.0.0.1:" + standIn.port() + "/stub/state"))
        .getAsJsonObject();
  }

  private static void sync(String path) throws Exception {
    // The body is ignored; httpGet still requires a 200.
    httpGet("http://127.0.0.1:" + syncPort + "/api" + path);
  }

  private static String httpGet(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Any status other than 200 fails the test, naming the URL.
    assertThat(c.getResponseCode()).named(url).isEqualTo(200);
    return new String(ByteStreams.toByteArray(c.getInputStream()), UTF_8);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    Stopwatch watch = Stopwatch.createStarted();
    // The condition is checked before each sleep and fails the test after sixty seconds; an
    // exception from it propagates.
    while (!condition.call()) {
      assertThat(watch.elapsed(TimeUnit.SECONDS)).isLessThan(TIMEOUT_SECONDS);
      Thread.sleep(200);
    }
  }
}
