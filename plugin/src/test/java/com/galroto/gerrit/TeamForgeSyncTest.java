package com.galroto.gerrit;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeIntegrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeSecureConfig;
import static com.google.common.truth.Truth.assertThat;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.io.CharStreams;
import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gerrit.testutil.FakeEmailSender;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.junit.TestRepository;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.transport.PushResult;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.Description;

import teamforge.standin.TeamForgeStandIn;

/**
 * The sync plugin in an in-process Gerrit, talking to the TeamForge stand-in on its example data.
 */
@TestPlugin(name = "teamforge-sync",
    sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
    httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class TeamForgeSyncTest extends LightweightPluginDaemonTest {
  /**
   * Bounds each waitFor loop and also the read timeout of every sync request.
   */
  private static final long TIMEOUT_SECONDS = 60;

  /**
   * These are static so they carry over from the static config method to the test methods. config
   * doubles as the marker that setup has already run.
   */
  private static Path data;
  private static TeamForgeStandIn standIn;
  private static int syncPort;
  private static Config config;

  /**
   * Injected during super.beforeTest; gives the running server's site folders.
   */
  @Inject private SitePaths sitePaths;

  /**
   * The runner may ask for the configuration more than once; the stand-in and the ports are set
   * up on the first call only.
   */
  @ConfigSuite.Default
  public static Config defaultConfig() throws Exception {
    if (config != null) {
      return config;
    }
    data = copyExampleData();
    startStandIn(0);
    syncPort = freePort();
    // Sets the cached config and a local alias in one step, so the setString below also changes
    // the cached config.
    Config cfg = config = standInConfig(standIn.port());
    cfg.setString("teamforge", null, "syncListenUrl", listenUrl(syncPort));
    return cfg;
  }

  @AfterClass
  public static void stopStandIn() {
    if (standIn != null) {
      standIn.stop();
    }
  }

  /**
   * The password and the shared secret come from secure.config, read when the server starts in
   * this test's folder. The external system id comes from teamforge-integration.config in the git
   * base path of the site ("git" in the test server), read when the plugin starts; writing it also
   * gives the in-memory server the git root on disk that the health check looks at. Later tests
   * share the first test's server, whose folder is gone by then, so it goes where the server's
   * site is.
   */
  @Override
  protected void beforeTest(Description description) throws Exception {
    // secure.config has to exist before super.beforeTest starts the server. The integration config
    // needs sitePaths, which is only injected during super.beforeTest, so the order of these three
    // calls matters.
    writeSecureConfig(tempSiteDir.getRoot());
    super.beforeTest(description);
    writeIntegrationConfig(sitePaths);
  }

  @Test
  public void fullSyncCreatesTheRepositoriesOfTheExternalSystem() throws Exception {
    // A 200 only means the full sync was asked for, so the repository is waited for through the
    // project endpoint. An unknown name then gives 404.
    assertThat(sync("/refresh").status).isEqualTo(200);
    waitFor(() -> sync("/project/alpha-repo").status == 200);
    assertThat(projectCache.get(new Project.NameKey("beta-repo"))).isNotNull();
    assertThat(sync("/project/no-such-repo").status).isEqualTo(404);

    // The plugin's REST view gives a repository's TeamForge path as a JSON string, project first,
    // then repository.
    RestResponse path =
        adminRestSession.get("/projects/alpha-repo/teamforge-sync~TeamForgeProjectPath");
    path.assertOK();
    assertThat(path.getEntityContent()).contains("\"projects.alpha/scm.alpha-repo\"");

    // Mail about a change in a TeamForge repository links to the review in TeamForge. The rights
    // are given once no full sync (this one or the timer's) can rewrite them any more.
    waitFor(() -> {
      // requestsNo counts requests ever made, so at least two means both this test's request and
      // the timer's have come in. scheduled and inProgress at 0 mean neither is still pending.
      JsonObject fullSync = stats().getAsJsonObject("fullSync");
      return fullSync.get("requestsNo").getAsLong() >= 2 && fullSync.get("scheduled").getAsInt() == 0
          && fullSync.get("inProgress").getAsInt() == 0;
    });
    Project.NameKey alpha = new Project.NameKey("alpha-repo");
    // Push for review lets the admin upload the change, and read for registered users lets the
    // added reviewer see it.
    grant(Permission.PUSH, alpha, "refs/for/refs/heads/*");
    grant(Permission.READ, alpha, "refs/*", false, SystemGroupBackend.REGISTERED_USERS);
    PushOneCommit.Result change =
        pushFactory.create(db, admin.getIdent(), cloneProject(alpha)).to("refs/for/master");
    change.assertOkStatus();
    // Drops mail caused by the upload, so the reviewer mail is the only message left.
    sender.clear();
    gApi.changes().id(change.getChangeId()).addReviewer(user.email);
    // getOnlyElement fails when there is no message or more than one.
    FakeEmailSender.Message mail = Iterables.getOnlyElement(sender.getMessages());
    assertThat(mail.htmlBody()).contains(
        "/reviews/alpha-repo~master~" + change.getChangeId() + "/view\">teamforge</a>");
  }

  @Test
  public void hookEndpointsQueueRefreshesAndStatusCountsThem() throws Exception {
    // A user TeamForge knows has a Gerrit account once the user refresh answers.
    assertThat(sync("/refresh/users/alice").body.trim()).isEqualTo("OK");
    assertThat(accountCache.getByUsername("alice")).isNotNull();

    String[] hooks = {"/refresh/groups/Developers",
        "/refresh/roles/role1001", "/refresh/projects/proj1001", "/refresh/repositories/reps1001",
        "/refresh/teams/team1001", "/refresh/system", "/gerrit/users/alice/sshkeys"};
    // Each hook must answer 200 with the body OK; the work each one queues is checked through the
    // status counters below.
    for (String hook : hooks) {
      Reply reply = sync(hook);
      assertThat(reply.status).named(hook).isEqualTo(200);
      assertThat(reply.body.trim()).named(hook).isEqualTo("OK");
    }
    assertThat(sync("/no/such/endpoint").status).isEqualTo(404);

    JsonObject stats = stats();
    // These are the queue keys as the status JSON names them. isAtLeast allows for counts raised
    // by earlier tests that share the same server.
    for (String queue : new String[] {"userRefreshStats", "roleRefresh", "sshKeysRefreshStats",
        "projectRefreshStats", "repoRefresh", "teamRefreshStats", "systemRefreshStats"}) {
      assertThat(stats.getAsJsonObject(queue).get("requestsNo").getAsLong()).named(queue)
          .isAtLeast(1L);
    }
    // Plain /status answers text; with ?json it answers the JSON that stats parses.
    assertThat(sync("/status").body).startsWith("Status: alive");

    // Every REST call is written to the audit log.
    File audit = sitePaths.logs_dir.resolve("gerrit.audit.log").toFile();
    // The audit log's length is polled because its entry may appear only after the response has
    // come back.
    adminRestSession.get("/config/server/version").assertOK();
    waitFor(() -> audit.length() > 0);

    RestResponse menus = adminRestSession.get("/config/server/top-menus");
    menus.assertOK();
    assertThat(menus.getEntityContent()).contains("My Workspace");
  }

  @Test
  public void startGrantsStreamEventsAndTheTimerForcesAFullSync() throws Exception {
    // The start-up ensurers ran before the plugin came up.
    Permission streamEvents = projectCache.getAllProjects().getConfig()
        .getAccessSection(AccessSection.GLOBAL_CAPABILITIES).getPermission("streamEvents");
    // The capability has to exist on All-Projects and hold a rule for Registered Users.
    assertThat(streamEvents).isNotNull();
    assertThat(streamEvents.getRule(new GroupReference(SystemGroupBackend.REGISTERED_USERS,
        "Registered Users"))).isNotNull();

    // Three seconds after the start the periodic scheduler requests a full sync on its own.
    waitFor(() -> stats().getAsJsonObject("fullSync").get("requestsNo").getAsLong() >= 1);
  }

  @Test
  public void healthIsOkAndReportsTeamForgeDown() throws Exception {
    // Plain /health answers a bare OK; verbose and thorough give the per-check JSON that
    // teamForgeApiHealthy reads.
    Reply ok = sync("/health");
    assertThat(ok.status).isEqualTo(200);
    assertThat(ok.body).isEqualTo("OK");
    assertThat(teamForgeApiHealthy()).isTrue();

    int port = standIn.port();
    standIn.stop();
    try {
      assertThat(teamForgeApiHealthy()).isFalse();
      Reply down = sync("/health?thorough=true");
      assertThat(down.status).isEqualTo(503);
      assertThat(down.body).isEqualTo("ERROR");
    } finally {
      // The restart happens in finally, on the same data and port, so later tests sharing the
      // server still reach TeamForge even when an assertion above failed.
      startStandIn(port);
    }
  }

  private static boolean teamForgeApiHealthy() throws IOException {
    // Reads the ctfSoapApi check's healthy flag from the thorough report. A missing check or flag
    // makes a lookup throw, which fails the test.
    JsonObject report = new JsonParser()
        .parse(sync("/health?verbose=true&thorough=true").body).getAsJsonObject();
    return report.getAsJsonObject("checks").getAsJsonObject("ctfSoapApi").get("healthy")
        .getAsBoolean();
  }

  @Test
  public void refsMetaTeamforgeAndInvalidMappingsAreRefused() throws Exception {
    grant(Permission.CREATE, project, "refs/meta/*");
    grant(Permission.PUSH, project, "refs/meta/*");
    PushResult meta = GitUtil.pushHead(testRepo, "refs/meta/teamforge");
    assertThat(meta.getRemoteUpdate("refs/meta/teamforge").getStatus())
        .isEqualTo(org.eclipse.jgit.transport.RemoteRefUpdate.Status.REJECTED_OTHER_REASON);
    assertThat(meta.getRemoteUpdate("refs/meta/teamforge").getMessage())
        .contains("Access to refs/meta/teamforge is prohibited by TeamForge-Sync plugin");

    // TF-Projects appears only after a full sync, so the sync is asked for and then the project is
    // awaited.
    sync("/refresh");
    Project.NameKey tfProjects = new Project.NameKey("TF-Projects");
    waitFor(() -> projectCache.get(tfProjects) != null);
    grant(Permission.PUSH, tfProjects, RefNames.REFS_CONFIG);
    TestRepository<InMemoryRepository> repo = cloneProject(tfProjects);
    // Fetches the current config branch so that the new commit sits on top of its tip instead of
    // starting a new history.
    GitUtil.fetch(repo, RefNames.REFS_CONFIG + ":" + RefNames.REFS_CONFIG);
    // The mapping has a RepoCategory without a name, which must make the push fail with the syntax
    // message asserted below.
    repo.reset(repo.branch(RefNames.REFS_CONFIG).commit()
        .author(admin.getIdent()).committer(admin.getIdent())
        .add("TeamForgeGerritMappings.xml",
            "<TeamForgeGerritMapping><RepoCategory/></TeamForgeGerritMapping>")
        .message("Categories without names").create());
    PushResult mappings = GitUtil.pushHead(repo, RefNames.REFS_CONFIG);
    assertThat(mappings.getRemoteUpdate(RefNames.REFS_CONFIG).getStatus())
        .isEqualTo(org.eclipse.jgit.transport.RemoteRefUpdate.Status.REJECTED_OTHER_REASON);
    assertThat(mappings.getMessages()).contains("Invalid TeamForgeGerritMappings.xml syntax");
  }

  private static void startStandIn(int port) throws Exception {
    // Replaces the shared standIn: port 0 picks a new port, and a given port brings it back on
    // that one.
    standIn = new TeamForgeStandIn(port, data);
    standIn.start();
  }

  /**
   * Status code and body text of one response; the body is empty when the server sends no stream.
   */
  private static class Reply {
    final int status;
    final String body;

    Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  private static Reply sync(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://127.0.0.1:" + syncPort + "/api" + path).openConnection();
    c.setReadTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    int status = c.getResponseCode();
    // HttpURLConnection throws from getInputStream on codes of 400 and up, so those read the error
    // stream, which may be null.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    String body = in == null ? ""
        : CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
    return new Reply(status, body);
  }

  private static JsonObject stats() throws IOException {
    return new JsonParser().parse(sync("/status?json").body).getAsJsonObject();
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    Stopwatch watch = Stopwatch.createStarted();
    // The condition is checked before each sleep, so one that already holds returns at once. The
    // elapsed check fails the test after sixty seconds, and an exception from the condition
    // propagates.
    while (!condition.call()) {
      assertThat(watch.elapsed(TimeUnit.SECONDS)).isLessThan(TIMEOUT_SECONDS);
      Thread.sleep(200);
    }
  }
}
