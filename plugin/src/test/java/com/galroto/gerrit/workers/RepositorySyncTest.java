package com.galroto.gerrit.workers;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeIntegrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeSecureConfig;
import static com.google.common.truth.Truth.assertThat;

import com.google.common.base.Stopwatch;
import com.google.common.io.CharStreams;
import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.junit.TestRepository;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.Description;

import teamforge.standin.TeamForgeStandIn;

/**
 * The sync of repositories, roles and users through the sync plugin as Gerrit loads it, against
 * the TeamForge stand-in on a copy of its example data that the tests change.
 */
@TestPlugin(name = "teamforge-sync",
    sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
    httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class RepositorySyncTest extends LightweightPluginDaemonTest {
  private static final long TIMEOUT_SECONDS = 60;
  private static final Project.NameKey ALPHA = new Project.NameKey("alpha-repo");
  private static final Project.NameKey BETA = new Project.NameKey("beta-repo");
  private static final Project.NameKey TF_PROJECTS = new Project.NameKey("TF-Projects");
  private static final String DEVELOPER = "proj1001:role1001";
  private static final String REVIEWER = "proj1001:role1002";

  @Inject
  private SitePaths sitePaths;

  private static Config config;
  private static Path data;
  private static TeamForgeStandIn standIn;
  private static int syncPort;
  private static int edits;

  @ConfigSuite.Default
  public static Config defaultConfig() throws Exception {
    // Asked for again by later tests, which reuse the server started with the first answer.
    if (config != null) {
      return config;
    }
    data = copyExampleData();
    standIn = startStandIn(data);
    syncPort = freePort();
    Config cfg = standInConfig(standIn.port());
    cfg.setString("teamforge", null, "syncListenUrl", listenUrl(syncPort));
    cfg.setBoolean("teamforge", null, "supportSiteWideRoles", true);
    cfg.setBoolean("teamforge", null, "supportDefaultAccessPermissions", true);
    config = cfg;
    return cfg;
  }

  @AfterClass
  public static void stopStandIn() throws IOException {
    standIn.stop();
  }

  @Override
  protected void beforeTest(Description description) throws Exception {
    writeSecureConfig(tempSiteDir.getRoot());
    super.beforeTest(description);
    // A later test reuses the server, whose site folder the first test's rule has removed; the
    // plugin writes its default mappings file to etc.
    Files.createDirectories(sitePaths.etc_dir);
    writeIntegrationConfig(sitePaths);
  }

  @Test
  public void repositoryGetsTheAccessItsRolesImplyAndFollowsRoleChanges() throws Exception {
    sync("/refresh");
    waitFor(() -> rules(ALPHA, "refs/heads/*", Permission.SUBMIT).contains(DEVELOPER));
    ProjectConfig alpha = config(ALPHA);
    assertThat(alpha.getProject().getParentName()).isEqualTo("TF-Projects/proj1001");
    assertThat(alpha.getProject().getDescription()).startsWith("Main code | Repo Category: default");
    // The reviewer role views only this repository (its cluster's folder is reps1001).
    assertThat(rules(ALPHA, "refs/*", Permission.READ)).contains(REVIEWER);
    assertThat(rules(ALPHA, "refs/heads/*", Permission.SUBMIT)).doesNotContain(REVIEWER);
    // The project's default access permissions give the reviewer role's view to registered
    // users; site-wide roles are granted through the virtual roles of the public access level.
    assertThat(rules(ALPHA, "refs/*", Permission.READ)).contains("global:Registered-Users");
    assertThat(rules(ALPHA, "refs/*", Permission.READ)).contains("site_wide:view:public");
    // The project's roles may read its dashboards.
    assertThat(rules(ALPHA, "refs/meta/dashboards/alpha(proj1001)", Permission.READ))
        .contains("teamforge:proj1001:proj_member");

    // The developer role keeps only its view cluster in TeamForge.
    editData(d -> {
      JsonArray clusters = find(d.getAsJsonArray("roles"), "role1001").getAsJsonArray("clusters");
      clusters.remove(1);
    });
    sync("/refresh/repositories/reps1001");
    waitFor(() -> !rules(ALPHA, "refs/heads/*", Permission.SUBMIT).contains(DEVELOPER));
    assertThat(rules(ALPHA, "refs/*", Permission.READ)).contains(DEVELOPER);
  }

  @Test
  public void rolesOfTheProjectAndUserGroupsAreSuggestedAsGroups() throws Exception {
    sync("/refresh");
    waitFor(() -> projectCache.get(ALPHA) != null);
    RestResponse suggestions = adminRestSession.get("/groups/?suggest=Dev&p=" + ALPHA.get());
    suggestions.assertOK();
    assertThat(suggestions.getEntityContent()).contains("\"TF: Alpha - Developer\"");
    assertThat(suggestions.getEntityContent()).contains("\"TF: Developers\"");
  }

  @Test
  public void repositoryRemovedFromTeamForgeIsHiddenByTheNextFullSync() throws Exception {
    sync("/refresh");
    waitFor(() -> projectCache.get(BETA) != null);
    editData(d -> d.getAsJsonArray("repositories").remove(find(d.getAsJsonArray("repositories"), "reps1002")));
    sync("/refresh");
    waitFor(() -> config(BETA).getProject().getState() == ProjectState.HIDDEN);
    assertThat(config(BETA).getAccessSections()).isEmpty();
    assertThat(config(ALPHA).getProject().getState()).isEqualTo(ProjectState.ACTIVE);
  }

  @Test
  public void userRefreshCreatesTheAccountAndTakesOverNameAndEmails() throws Exception {
    sync("/refresh/users/bob");
    waitFor(() -> accountCache.getByUsername("bob") != null);
    assertThat(accountCache.getByUsername("bob").getAccount().getFullName()).isEqualTo("Bob Reviewer");

    editData(d -> {
      JsonObject bob = find(d.getAsJsonArray("users"), "bob");
      bob.addProperty("fullName", "Robert Reviewer");
      bob.addProperty("email", "robert@example.com");
      bob.addProperty("alternateEmail1", "bob@home.example.com");
    });
    sync("/refresh/users/bob");
    waitFor(() -> accountCache.getByUsername("bob").getExternalIds().stream()
        .anyMatch(id -> id.key().get().equals(ExternalId.SCHEME_MAILTO + ":bob@home.example.com")));
    Account bob = accountCache.getByUsername("bob").getAccount();
    assertThat(bob.getFullName()).isEqualTo("Robert Reviewer");
    assertThat(bob.getPreferredEmail()).isEqualTo("robert@example.com");
  }

  /**
   * A refresh of the external system writes the LFS default and the system webhooks; a refresh of
   * a repository writes its own LFS section and webhooks.
   */
  @Test
  public void systemAndRepositoryRefreshesWriteLfsAndWebhooksConfig() throws Exception {
    sync("/refresh");
    waitForFullSyncs();
    editData(d -> {
      JsonObject params = d.getAsJsonArray("externalSystems").get(0).getAsJsonObject()
          .getAsJsonObject("adapterParams");
      params.getAsJsonArray("names").add("LFSMaxObjectSize");
      params.getAsJsonArray("values").add("1024");
      webhooks(d).add("exsy1001", webhook("http://127.0.0.1:1/system"));
    });
    // A section of a name that is no TeamForge repository stays.
    try (Repository repo = repoManager.openRepository(allProjects)) {
      new TestRepository<>(repo).branch(RefNames.REFS_CONFIG).commit()
          .add("lfs.config", lfs().toText() + "[lfs \"^gerrit-.*\"]\n\tmaxObjectSize = 4096\n").create();
    }
    projectCache.evict(allProjects);
    sync("/refresh/system");
    waitFor(() -> lfs().getLong("lfs", "^.*", "maxObjectSize", 0) == 1024);
    assertThat(lfs().getLong("lfs", "^gerrit-.*", "maxObjectSize", 0)).isEqualTo(4096L);
    waitFor(() -> file(TF_PROJECTS, "teamforge-notification.config").contains("http://127.0.0.1:1/system"));

    editData(d -> {
      find(d.getAsJsonArray("repositories"), "reps1001").getAsJsonObject("parameters")
          .addProperty("LFSMaxObjectSize", "2048");
      webhooks(d).add("reps1001", webhook("http://127.0.0.1:1/alpha"));
    });
    sync("/refresh/repositories/reps1001");
    waitFor(() -> file(ALPHA, "teamforge-notification.config").contains("http://127.0.0.1:1/alpha"));
    assertThat(lfs().getLong("lfs", "alpha-repo", "maxObjectSize", 0)).isEqualTo(2048L);
    assertThat(lfs().getLong("lfs", "^.*", "maxObjectSize", 0)).isEqualTo(1024L);
  }

  /**
   * A refresh of a TeamForge project writes its webhooks and, when its access level changed,
   * syncs the access of its repositories again.
   */
  @Test
  public void projectRefreshFollowsAccessLevelAndWritesProjectWebhooks() throws Exception {
    sync("/refresh");
    waitForFullSyncs();
    assertThat(rules(ALPHA, "refs/*", Permission.READ)).contains("site_wide:view:public");
    editData(d -> {
      find(d.getAsJsonArray("projects"), "proj1001").addProperty("accessLevel", "PRIVATE");
      webhooks(d).add("proj1001", webhook("http://127.0.0.1:1/project"));
    });
    try {
      sync("/refresh/projects/proj1001");
      waitFor(() -> !rules(ALPHA, "refs/*", Permission.READ).contains("site_wide:view:public"));
      assertThat(file(new Project.NameKey("TF-Projects/proj1001"), "teamforge-notification.config"))
          .contains("http://127.0.0.1:1/project");
    } finally {
      editData(d -> find(d.getAsJsonArray("projects"), "proj1001").addProperty("accessLevel", "PUBLIC"));
      sync("/refresh/projects/proj1001");
      waitFor(() -> rules(ALPHA, "refs/*", Permission.READ).contains("site_wide:view:public"));
    }
  }

  /**
   * A pushed change of the repo category mappings is what the next repository sync grants.
   */
  @Test
  public void pushedMappingsChangeTheRightsOfTheNextRepositorySync() throws Exception {
    sync("/refresh");
    waitForFullSyncs();
    grant(Permission.PUSH, TF_PROJECTS, RefNames.REFS_CONFIG);
    TestRepository<InMemoryRepository> repo = cloneProject(TF_PROJECTS);
    GitUtil.fetch(repo, RefNames.REFS_CONFIG + ":" + RefNames.REFS_CONFIG);
    // The view cluster of the default category, which the reviewer role has, also removes reviewers.
    String mappings = file(TF_PROJECTS, "TeamForgeGerritMappings.xml").replaceFirst("</ScmViewOnly>",
        "<GerritRemoveReviewer refPattern=\"refs/heads/*\" exclusive=\"false\" value=\"ALLOW\"/></ScmViewOnly>");
    repo.reset(repo.branch(RefNames.REFS_CONFIG).commit().author(admin.getIdent())
        .committer(admin.getIdent()).add("TeamForgeGerritMappings.xml", mappings)
        .message("Viewers remove reviewers").create());
    PushResult push = GitUtil.pushHead(repo, RefNames.REFS_CONFIG);
    assertThat(push.getRemoteUpdate(RefNames.REFS_CONFIG).getStatus()).isEqualTo(RemoteRefUpdate.Status.OK);

    sync("/refresh/repositories/reps1001");
    waitFor(() -> rules(ALPHA, "refs/heads/*", Permission.REMOVE_REVIEWER).contains(REVIEWER));
  }

  /**
   * At start the plugin takes All-Projects' rights away from anonymous and registered users.
   */
  @Test
  public void allProjectsNoLongerGivesRightsToAnonymousAndRegisteredUsers() throws Exception {
    waitFor(() -> !rules(allProjects, "refs/heads/*", "label-Code-Review")
        .contains("global:Registered-Users"));
    Permission read = config(allProjects).getAccessSection("refs/*").getPermission(Permission.READ);
    assertThat(read.getRule(new GroupReference(SystemGroupBackend.ANONYMOUS_USERS, "Anonymous Users"))
        .getAction()).isEqualTo(PermissionRule.Action.DENY);
  }

  /** The text of a file on refs/meta/config of a project, empty if there is none. */
  private String file(Project.NameKey name, String path) throws Exception {
    try (Repository repo = repoManager.openRepository(name); RevWalk rw = new RevWalk(repo)) {
      ObjectId head = repo.resolve(RefNames.REFS_CONFIG);
      TreeWalk tw = head == null ? null : TreeWalk.forPath(repo, path, rw.parseCommit(head).getTree());
      return tw == null ? "" : new String(repo.open(tw.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
    }
  }

  /** All-Projects' LFS settings. */
  private Config lfs() throws Exception {
    Config lfs = new Config();
    lfs.fromText(file(allProjects, "lfs.config"));
    return lfs;
  }

  /** The values of the webhooks namespace in TeamForge's integration data, by object id. */
  private static JsonObject webhooks(JsonObject d) {
    return d.getAsJsonArray("integrationData").get(0).getAsJsonObject().getAsJsonObject("values");
  }

  /** TeamForge's stored webhooks configuration of an object: one webhook posting to url. */
  private static JsonObject webhook(String url) {
    JsonObject configuration = new JsonObject();
    configuration.addProperty("configuration", "{\"webhooks\":[{\"url\":\"" + url + "\"}]}");
    return configuration;
  }

  private ProjectConfig config(Project.NameKey name) throws Exception {
    try (MetaDataUpdate md = metaDataUpdateFactory.create(name)) {
      return ProjectConfig.read(md);
    }
  }

  /**
   * The group UUIDs of the rules of a permission, in one string.
   */
  private String rules(Project.NameKey name, String ref, String permission) throws Exception {
    if (projectCache.get(name) == null) {
      return "";
    }
    AccessSection section = config(name).getAccessSection(ref);
    Permission p = section == null ? null : section.getPermission(permission);
    StringBuilder groups = new StringBuilder();
    for (PermissionRule rule : p == null ? Collections.<PermissionRule>emptyList() : p.getRules()) {
      groups.append(rule.getGroup().getUUID().get()).append(' ');
    }
    return groups.toString();
  }

  private static JsonObject find(JsonArray rows, String id) {
    for (JsonElement row : rows) {
      JsonObject o = row.getAsJsonObject();
      if (id.equals(o.has("id") ? o.get("id").getAsString() : o.get("username").getAsString())) {
        return o;
      }
    }
    throw new IllegalArgumentException(id);
  }

  /**
   * Changes the stand-in's data file; a later modification time makes the stand-in reload it.
   */
  private static void editData(Consumer<JsonObject> change) throws IOException {
    JsonObject d = new JsonParser()
        .parse(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
    change.accept(d);
    Files.write(data, d.toString().getBytes(StandardCharsets.UTF_8));
    Files.setLastModifiedTime(data,
        FileTime.fromMillis(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(++edits)));
  }

  /**
   * Calls the plugin's sync server, which starts with the plugin, so it is waited for.
   */
  private static void sync(String path) throws Exception {
    waitFor(() -> {
      HttpURLConnection c = (HttpURLConnection)
          new URL("http://127.0.0.1:" + syncPort + "/api" + path).openConnection();
      c.setReadTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
      try {
        assertThat(c.getResponseCode()).named(path).isEqualTo(200);
        return true;
      } catch (ConnectException e) {
        return false;
      }
    });
  }

  /** Waits until the test's full sync and the one the timer forces after the start are done. */
  private static void waitForFullSyncs() throws Exception {
    waitFor(() -> {
      JsonObject fullSync = new JsonParser().parse(CharStreams.toString(new InputStreamReader(
          new URL("http://127.0.0.1:" + syncPort + "/api/status?json").openStream(), StandardCharsets.UTF_8)))
          .getAsJsonObject().getAsJsonObject("fullSync");
      return fullSync.get("requestsNo").getAsLong() >= 2 && fullSync.get("scheduled").getAsInt() == 0
          && fullSync.get("inProgress").getAsInt() == 0;
    });
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    Stopwatch watch = Stopwatch.createStarted();
    while (!condition.call()) {
      assertThat(watch.elapsed(TimeUnit.SECONDS)).isLessThan(TIMEOUT_SECONDS);
      Thread.sleep(200);
    }
  }
}
