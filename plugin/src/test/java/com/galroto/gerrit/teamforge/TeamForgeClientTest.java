package com.galroto.gerrit.teamforge;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeIntegrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeSecureConfig;
import static com.google.common.truth.Truth.assertThat;
import static org.junit.Assert.fail;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.TeamForgeAuthBackend;
import com.galroto.gerrit.TeamForgeGroupBackend;
import com.galroto.gerrit.TeamForgeReviewersGroupBackend;
import com.galroto.gerrit.annotations.ConfigurationModule;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.gerrit.common.auth.SshAuthRequest;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.auth.InvalidCredentialsException;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.avatar.AvatarProvider;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.Description;

import teamforge.standin.TeamForgeStandIn;

/**
 * The TeamForge client layer as the sync plugin's injector binds it in an in-process Gerrit,
 * against the TeamForge stand-in on its example data (TeamForge 16.10; alice is a Developer of
 * proj1001 and, like bob, in the user group group1001; both are in team1001 of proj1001).
 */
@TestPlugin(name = "teamforge-sync",
    sysModule = "com.galroto.gerrit.TeamForgeSyncModule",
    httpModule = "com.galroto.gerrit.TeamForgeAuthWebModule")
public class TeamForgeClientTest extends LightweightPluginDaemonTest {
  private static Path data;
  private static TeamForgeStandIn standIn;
  private static String teamForgeUrl;
  /**
   * Port the sync plugin's HTTP API listens on, which sync() and fullSyncs() call.
   */
  private static int syncPort;
  private static Config config;
  /**
   * Cached result of defaultConfig(); the null check there reads it to know whether setup already
   * ran.
   */
  private static int edits;

  @Inject private SitePaths sitePaths;
  @Inject private AccountManager accountManager;
  @Inject private DynamicItem<AvatarProvider> avatars;

  @ConfigSuite.Default
  public static Config defaultConfig() throws Exception {
    if (config != null) {
      return config;
    }
    data = copyExampleData();
    standIn = startStandIn(data);
    syncPort = freePort();
    teamForgeUrl = "http://127.0.0.1:" + standIn.port();
    Config cfg = config = standInConfig(standIn.port());
    cfg.setString("teamforge", null, "syncListenUrl", listenUrl(syncPort));
    // Gerrit then trusts the identities that TeamForge vouches for, and gives them their groups.
    cfg.setString("auth", null, "type", "DEVELOPMENT_BECOME_ANY_ACCOUNT");
    return cfg;
  }

  @AfterClass
  public static void stopStandIn() {
    if (standIn != null) {
      standIn.stop();
    }
  }

  /** The integration password and shared secret, and the external system id, as init leaves them. */
  @Override
  protected void beforeTest(Description description) throws Exception {
    writeSecureConfig(tempSiteDir.getRoot());
    super.beforeTest(description);
    writeIntegrationConfig(sitePaths);
    // The full sync writes the default repository category mappings there.
    Files.createDirectories(sitePaths.etc_dir);
  }

  @Test
  public void versionIsDiscoveredFromTeamForge() throws Exception {
    assertThat(pluginInjector().getInstance(TeamForgeVersionDiscoverer.class).get())
        .isEqualTo(TeamForgeVersionDiscoverer.Version.VERSION_1610);
  }

  @Test
  public void versionIsProbedOverSoapWithoutTheRestApi() throws Exception {
    // The file's bytes are kept so that the finally block can write them back whatever the
    // assertion does.
    byte[] original = Files.readAllBytes(data);
    JsonObject json = new JsonParser().parse(new String(original, StandardCharsets.UTF_8)).getAsJsonObject();
    json.getAsJsonObject("server").remove("version");
    Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
    try {
      Injector injector = pluginInjector();
      // The discoverer is built by hand from injector parts, with a new SharedTeamForgeStatus,
      // instead of being taken from the injector.
      TeamForgeVersionDiscoverer discoverer = new TeamForgeVersionDiscoverer(
          injector.getInstance(SecureStore.class),
          injector.getInstance(ConfigurationModule.class),
          new SharedTeamForgeStatus(),
          injector.getInstance(Key.get(Path.class, SitePath.class)),
          injector.getInstance(Key.get(Config.class, GerritServerConfig.class)),
          injector.getProvider(Key.get(PersonIdent.class, GerritPersonIdent.class)));
      // The stand-in answers the replication API that came with 8.1.
      assertThat(discoverer.get()).isEqualTo(TeamForgeVersionDiscoverer.Version.VERSION_81);
    } finally {
      Files.write(data, original);
    }
  }

  @Test
  public void passwordIsCheckedByTeamForge() throws Exception {
    TeamForgeAuthBackend backend = pluginInjector().getInstance(TeamForgeAuthBackend.class);
    AuthUser user = backend.authenticate(new HttpAuthRequest(request(), "alice", "alice"));
    assertThat(user.getUUID().uuid()).isEqualTo("teamforge:alice");
    try {
      backend.authenticate(new HttpAuthRequest(request(), "alice", "wrong"));
      fail("a wrong password was accepted");
    } catch (InvalidCredentialsException expected) {
      // refused
    }
  }

  @Test
  public void accessTokenOfTeamForgeLogsIn() throws Exception {
    TeamForgeAuthBackend backend = pluginInjector().getInstance(TeamForgeAuthBackend.class);
    HttpURLConnection c = (HttpURLConnection)
        new URL(teamForgeUrl + "/sf/auth/token?username=alice&password=alice").openConnection();
    c.setRequestMethod("POST");
    String token = new JsonParser().parse(new String(ByteStreams.toByteArray(c.getInputStream()),
        StandardCharsets.UTF_8)).getAsJsonObject().get("access_token").getAsString();
    AuthUser user = backend.authenticate(
        new HttpAuthRequest(request(ImmutableMap.of("access_token", token)), null, null));
    assertThat(user.getUsername()).isEqualTo("alice");
    try {
      backend.authenticate(new HttpAuthRequest(
          request(ImmutableMap.of("access_token", token.substring(0, token.length() - 4) + "AAAA")),
          null, null));
      fail("a forged access token was accepted");
    } catch (InvalidCredentialsException expected) {
      // refused
    }
  }

  @Test
  public void expiredTeamForgeSessionIsRenewed() throws Exception {
    UserSoap userSoap = pluginInjector().getInstance(UserSoap.class);
    // The stand-in reloads its data file; one with no sessions ends every session it gave out.
    JsonObject json = new JsonParser()
        .parse(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
    json.add("sessions", new JsonObject());
    Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
    assertThat(userSoap.getUserData("bob").payload().get().getEmail()).isEqualTo("bob@example.com");
  }

  @Test
  public void groupMembershipsFollowTeamForgeRoles() throws Exception {
    AccountGroup.UUID developer = AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply("proj1001:role1001");
    AccountGroup.UUID developers = AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply("group1001");
    IdentifiedUser alice = teamForgeUser("alice");
    IdentifiedUser bob = teamForgeUser("bob");
    assertThat(alice.getEffectiveGroups().contains(developer)).isTrue();
    assertThat(alice.getEffectiveGroups().contains(developers)).isTrue();
    assertThat(bob.getEffectiveGroups().contains(developers)).isTrue();
    assertThat(bob.getEffectiveGroups().contains(developer)).isFalse();
  }

  @Test
  public void teamMembersAreAReviewerGroup() throws Exception {
    Project.NameKey alphaRepo = new Project.NameKey("alpha-repo");
    // The full sync creates the alpha-repo project asynchronously. The loop polls the project
    // cache every 200 ms and fails the test after 60 seconds.
    sync("/refresh");
    Stopwatch watch = Stopwatch.createStarted();
    while (projectCache.get(alphaRepo) == null) {
      assertThat(watch.elapsed(TimeUnit.SECONDS)).isLessThan(60L);
      Thread.sleep(200);
    }
    Set<Account> members = pluginInjector().getInstance(TeamForgeReviewersGroupBackend.class)
        .get(AccountGroupUtil.newTeamUUID("proj1001", "team1001"), alphaRepo);
    assertThat(members.stream().map(Account::getUserName).collect(Collectors.toSet()))
        .containsExactly("alice", "bob");
  }

  @Test
  public void sshKeyRemovedInTeamForgeIsRefusedAfterTheKeysRefresh() throws Exception {
    // A fresh 2048-bit RSA key is generated, so no earlier test or data file can already hold it.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
    // Waiting for both full syncs first keeps a late full sync from overlapping the key edits
    // below.
    fullSyncs();
    editData(json -> user(json, "bob").add("sshKeys", keys(openSsh(key))));
    TeamForgeAuthBackend backend = pluginInjector().getInstance(TeamForgeAuthBackend.class);
    assertThat(backend.authenticate(new SshAuthRequest("bob", key, null)).getUsername()).isEqualTo("bob");

    // Emptying the array removes the key in TeamForge. Gerrit must go on accepting it until the
    // per-user sshkeys refresh is triggered and finishes.
    editData(json -> user(json, "bob").add("sshKeys", new JsonArray()));
    sync("/gerrit/users/bob/sshkeys");
    // The refresh runs in the background.
    waitFor(() -> {
      try {
        backend.authenticate(new SshAuthRequest("bob", key, null));
        return false;
      } catch (InvalidCredentialsException expected) {
        return true;
      }
    });
  }

  @Test
  public void roleRefreshGivesTheNewMembersOfTheRoleItsGroup() throws Exception {
    AccountGroup.UUID developer = AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply("proj1001:role1001");
    fullSyncs();
    // A login asks TeamForge again; the groups of the signed-in user come from the cache.
    Account.Id bob = teamForgeUser("bob").getAccountId();
    // Bob starts without the role group, so the later check proves that the refresh added it.
    assertThat(identifiedUserFactory.create(bob).getEffectiveGroups().contains(developer)).isFalse();
    editData(json -> role(json).getAsJsonArray("users").add("bob"));
    try {
      sync("/refresh/roles/role1001");
      waitFor(() -> identifiedUserFactory.create(bob).getEffectiveGroups().contains(developer));
    } finally {
      // The finally block takes bob out of the role and refreshes again, so later tests see the
      // example role. The third wait must see the group gone.
      editData(json -> role(json).getAsJsonArray("users").remove(new JsonPrimitive("bob")));
      sync("/refresh/roles/role1001");
      waitFor(() -> !identifiedUserFactory.create(bob).getEffectiveGroups().contains(developer));
    }
  }

  @Test
  public void userGroupRefreshTakesOverTheNewNameOfTheGroup() throws Exception {
    fullSyncs();
    TeamForgeGroupBackend groups = pluginInjector().getInstance(TeamForgeGroupBackend.class);
    AccountGroup.UUID developers = AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply("group1001");
    assertThat(groups.get(developers).getName()).contains("Developers");
    editData(json -> row(json, "userGroups", "id", "group1001").addProperty("fullName", "Core Developers"));
    try {
      // The refresh path names the group by its new full name, with the space percent-encoded.
      sync("/refresh/groups/Core%20Developers");
      // The group's UUID stays the same; only the name the backend reports for that UUID changes.
      waitFor(() -> groups.get(developers).getName().contains("Core Developers"));
    } finally {
      editData(json -> row(json, "userGroups", "id", "group1001").addProperty("fullName", "Developers"));
      sync("/refresh/groups/Developers");
      waitFor(() -> !groups.get(developers).getName().contains("Core Developers"));
    }
  }

  @Test
  public void teamRefreshTakesOverTheNewMembersOfTheTeam() throws Exception {
    TeamForgeReviewersGroupBackend teams = pluginInjector().getInstance(TeamForgeReviewersGroupBackend.class);
    AccountGroup.UUID team = AccountGroupUtil.newTeamUUID("proj1001", "team1001");
    Project.NameKey alphaRepo = new Project.NameKey("alpha-repo");
    fullSyncs();
    // Alice and bob are the two example members of team1001.
    assertThat(teams.get(team, alphaRepo)).hasSize(2);
    editData(json -> team(json).getAsJsonArray("members").remove(new JsonPrimitive("bob")));
    try {
      sync("/refresh/teams/team1001");
      waitFor(() -> teams.get(team, alphaRepo).size() == 1);
      // After bob is removed, the one remaining reviewer must be alice.
      assertThat(Iterables.getOnlyElement(teams.get(team, alphaRepo)).getUserName()).isEqualTo("alice");
    } finally {
      editData(json -> team(json).getAsJsonArray("members").add("bob"));
      sync("/refresh/teams/team1001");
      waitFor(() -> teams.get(team, alphaRepo).size() == 2);
    }
  }

  @Test
  public void avatarComesFromTeamForge() throws Exception {
    // Asks for a 32-pixel avatar; the size appears in the path of the returned TeamForge URL.
    String url = avatars.get().getUrl(teamForgeUser("alice"), 32);
    assertThat(url).startsWith(teamForgeUrl + "/avatar/32/a/");
  }

  @Test
  public void gitWebSsoLogsTheTeamForgeUserIn() throws Exception {
    // A valid SSO token must answer with a 302 redirect to gitweb that carries the same p and a
    // parameters and sets the GerritAccount cookie. A bad token must get 403.
    HttpURLConnection ok = gitWebSso("sfUsername=alice&sfLoginToken=sso-alice");
    assertThat(ok.getResponseCode()).isEqualTo(302);
    assertThat(ok.getHeaderField("Location"))
        .isEqualTo(canonicalWebUrl.get() + "gitweb?p=alpha-repo.git;a=summary");
    assertThat(ok.getHeaderField("Set-Cookie")).contains("GerritAccount");
    assertThat(gitWebSso("sfUsername=alice&sfLoginToken=forged").getResponseCode()).isEqualTo(403);
  }

  /** A Gerrit account whose external id says TeamForge authenticated it, as the SSO servlet makes. */
  private IdentifiedUser teamForgeUser(String username) throws Exception {
    AuthRequest who = new AuthRequest(ExternalId.Key.create("teamforge", username));
    who.setUserName(username);
    who.setEmailAddress(username + "@example.com");
    who.setSkipAuthentication(true);
    return identifiedUserFactory.create(accountManager.authenticate(who).getAccountId());
  }

  private HttpURLConnection gitWebSso(String query) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(canonicalWebUrl.get()
        + "plugins/teamforge-sync/gitweb-sso?p=alpha-repo.git;a=summary&" + query).openConnection();
    // Redirects are not followed, so the caller sees the 302 response and its Location header
    // itself.
    c.setInstanceFollowRedirects(false);
    return c;
  }

  /**
   * Runs a full sync, which empties the caches, and waits until it and the one the timer forces
   * after the start are done.
   */
  private static void fullSyncs() throws Exception {
    sync("/refresh");
    waitFor(() -> {
      JsonObject fullSync = new JsonParser().parse(new String(ByteStreams.toByteArray(
          new URL("http://127.0.0.1:" + syncPort + "/api/status?json").openStream()), StandardCharsets.UTF_8))
          .getAsJsonObject().getAsJsonObject("fullSync");
      return fullSync.get("requestsNo").getAsLong() >= 2 && fullSync.get("scheduled").getAsInt() == 0
          && fullSync.get("inProgress").getAsInt() == 0;
    });
  }

  /**
   * Checks the condition before the clock, so a condition that already holds returns at once.
   * Otherwise it polls every 200 ms and fails an assertion after 60 seconds. Exceptions thrown by
   * the condition propagate to the test.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    Stopwatch watch = Stopwatch.createStarted();
    while (!condition.call()) {
      assertThat(watch.elapsed(TimeUnit.SECONDS)).isLessThan(60L);
      Thread.sleep(200);
    }
  }

  /**
   * A callback that may throw IOException, which the lambdas passed to editData rely on.
   */
  private interface Edit {
    void apply(JsonObject json) throws IOException;
  }

  /** Changes the stand-in's data file; a later modification time makes the stand-in reload it. */
  private static void editData(Edit edit) throws IOException {
    JsonObject json = new JsonParser()
        .parse(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
    edit.apply(json);
    Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
    Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 1000 * ++edits));
  }

  private static JsonObject user(JsonObject json, String username) {
    return row(json, "users", "username", username);
  }

  private static JsonObject role(JsonObject json) {
    return row(json, "roles", "id", "role1001");
  }

  private static JsonObject team(JsonObject json) {
    return row(json, "teams", "id", "team1001");
  }

  /**
   * Searches the named array linearly and returns the first object whose key field, read as a
   * string, equals value. If no row matches, it throws IllegalArgumentException carrying the
   * value.
   */
  private static JsonObject row(JsonObject json, String list, String key, String value) {
    for (JsonElement row : json.getAsJsonArray(list)) {
      if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
        return row.getAsJsonObject();
      }
    }
    throw new IllegalArgumentException(value);
  }

  private static JsonArray keys(String key) {
    JsonArray keys = new JsonArray();
    // Appends a comment field to the key line, as OpenSSH public key lines allow; the comment is
    // always bob's address.
    keys.add(new JsonPrimitive(key + " bob@example.com"));
    return keys;
  }

  /** An HTTP request without parameters: the credentials are the user name and password. */
  private static HttpServletRequest request() {
    return request(ImmutableMap.<String, String>of());
  }

  /**
   * Builds a dynamic proxy whose getParameter looks the name up in the map; every other method
   * returns null. Only parameters are given, so tests control just what the backend reads through
   * getParameter.
   */
  private static HttpServletRequest request(Map<String, String> parameters) {
    return (HttpServletRequest) Proxy.newProxyInstance(TeamForgeClientTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
  }

  /** The OpenSSH form of an RSA key, as users paste it into TeamForge. */
  private static String openSsh(RSAPublicKey key) throws IOException {
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(blob);
    // Writes each part with a four-byte big-endian length prefix: the key type, then the exponent,
    // then the modulus. BigInteger.toByteArray adds a leading zero byte when the top bit is set,
    // which keeps the numbers positive in this format.
    for (byte[] part : new byte[][] {"ssh-rsa".getBytes(StandardCharsets.US_ASCII),
        key.getPublicExponent().toByteArray(), key.getModulus().toByteArray()}) {
      out.writeInt(part.length);
      out.write(part);
    }
    return "ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray());
  }

  /**
   * Reads the private plugin field of LightweightPluginDaemonTest by reflection, to reach the
   * plugin's sys injector and the bindings that only the plugin module makes.
   */
  private Injector pluginInjector() throws Exception {
    Field field = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
    field.setAccessible(true);
    return ((Plugin) field.get(this)).getSysInjector();
  }

  /**
   * Fails the test unless the sync API answers 200. It returns once the status has been read,
   * which may be before the requested refresh has finished; callers wait for its effect with
   * waitFor.
   */
  private static void sync(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://127.0.0.1:" + syncPort + "/api" + path).openConnection();
    assertThat(c.getResponseCode()).isEqualTo(200);
  }
}
