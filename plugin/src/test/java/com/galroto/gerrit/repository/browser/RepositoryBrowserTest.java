package com.galroto.gerrit.repository.browser;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.integrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.storePassword;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.repository.browser.git.RepositoryBrowserChangeFormatter;
import com.google.common.io.ByteStreams;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.common.ApprovalInfo;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.git.ChangeReportFormatter;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.lib.Config;
import org.junit.Before;
import org.junit.Test;

import teamforge.standin.TeamForgeStandIn;

/**
 * The repository browser's own HTTP API, served by the teamforge-historyprotection plugin as
 * Gerrit loads it, with access tokens issued by the TeamForge stand-in.
 */
@TestPlugin(name = "teamforge-historyprotection",
        sysModule = "com.galroto.gerrit.TeamForgeHistoryProtectionModule")
public class RepositoryBrowserTest extends LightweightPluginDaemonTest {
    private static int teamForgePort;
    private static int browserPort;
    private static Config config;
    private static final List<String> syncRequests = new CopyOnWriteArrayList<>();

    @Inject
    private SecureStore secureStore;

    @Inject
    private SitePaths sitePaths;

    @ConfigSuite.Default
    public static Config teamForgeConfig() throws Exception {
        // The runner may ask more than once; the stand-in and the ports are set up once.
        if (config != null) {
            return config;
        }
        TeamForgeStandIn teamForge = startStandIn(copyExampleData());
        teamForgePort = teamForge.port();
        browserPort = freePort();
        // The sync plugin's server is not loaded here; this one records the refreshes asked of it.
        HttpServer sync = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sync.createContext("/", exchange -> {
            syncRequests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sync.start();
        Config cfg = config = standInConfig(teamForgePort);
        cfg.setString("teamforge", null, "syncListenUrl", listenUrl(sync.getAddress().getPort()));
        cfg.setString("repository-browser", null, "listenUrl", listenUrl(browserPort));
        return cfg;
    }

    @Override
    @Before
    public void setUp() throws Exception {
        storePassword(sitePaths, secureStore);
        integrationConfig(sitePaths).save();
        super.setUp();
        accounts.create("alice", "alice@example.com", "Alice");
    }

    @Test
    public void branchesAndContentsOfAPushedCommitOnlyForWhoMayReadTheRepository() throws Exception {
        PushOneCommit.Result pushed = pushFactory.create(db, admin.getIdent(), testRepo, "Add a file",
                "docs/readme.txt", "Hello browser\n").to("refs/heads/master");
        pushed.assertOkStatus();
        String alice = token("alice", "alice");
        String repo = "/2/repos/" + project.get();

        Reply branches = call("GET", repo + "/branches/", alice, null);
        assertEquals(branches.body, 200, branches.status);
        JsonObject master = find(json(branches).getAsJsonObject().getAsJsonArray("branches"), "name", "master");
        assertEquals(pushed.getCommit().name(), master.getAsJsonObject("commit").get("sha").getAsString());

        Reply contents = call("GET", repo + "/contents/docs/readme.txt?refspec=master", alice, null);
        assertEquals(contents.body, 200, contents.status);
        assertEquals("Hello browser\n",
                json(contents).getAsJsonObject().getAsJsonObject("path").get("content").getAsString());

        assertEquals(401, call("GET", repo + "/branches/", "not-a-token", null).status);
        blockRead("refs/*");
        Reply refused = call("GET", repo + "/branches/", alice, null);
        assertEquals(refused.body, 403, refused.status);
    }

    @Test
    public void changeIsListedVotedOnCommentedAndSubmittedThroughTheApi() throws Exception {
        PushOneCommit.Result change = createChange();
        String alice = token("alice", "alice");

        Reply list = call("GET", "/2/changes?gerrit_project=" + project.get(), alice, null);
        assertEquals(list.body, 200, list.status);
        JsonObject listed = json(list).getAsJsonObject().getAsJsonArray("changes").get(0).getAsJsonObject();
        assertEquals(change.getCommit().name(), listed.getAsJsonObject("shas").get("changeSet").getAsString());

        String id = listed.get("changeId").getAsString();
        Reply vote = call("POST", "/2/changes/" + id + "/votes/", alice,
                "{\"votes\":[{\"category\":\"Code-Review\",\"value\":1}],\"message\":\"Looks good\"}");
        assertEquals(vote.body, 200, vote.status);

        ApprovalInfo approval = gApi.changes().id(change.getChangeId()).get().labels.get("Code-Review").all
                .stream().filter(a -> "alice".equals(a.username)).findFirst().get();
        assertEquals(Integer.valueOf(1), approval.value);

        Reply comment = call("POST", "/2/changes/" + id + "/line_comments/?draft=false", alice,
                "{\"lineComments\":[{\"filename\":\"a.txt\",\"lineNumber\":1,\"message\":\"Why?\"}]}");
        assertEquals(comment.body, 200, comment.status);
        assertEquals("Why?", gApi.changes().id(change.getChangeId()).comments().get("a.txt").get(0).message);

        // The integration user approves and submits.
        String integration = token("admin", "admin");
        assertEquals(200, call("POST", "/2/changes/" + id + "/votes/", integration,
                "{\"votes\":[{\"category\":\"Code-Review\",\"value\":2}]}").status);
        Reply merged = call("POST", "/2/changes/" + id + "/merge/", integration, "{}");
        assertEquals(merged.body, 200, merged.status);
        assertEquals(ChangeStatus.MERGED, gApi.changes().id(change.getChangeId()).get().status);
    }

    @Test
    public void webLinksAndPushReportComeFromTheBrowser() throws Exception {
        Change change = createChange().getChange().change();
        RestResponse branches = adminRestSession.get("/projects/" + project.get() + "/branches");
        branches.assertOK();
        // A project TeamForge has no path for gets Gitiles links.
        assertTrue(branches.getEntityContent(),
                branches.getEntityContent().contains("plugins/gitiles/" + project.get() + "/+/refs/heads/master"));
        // A repository TeamForge knows (its example data has alpha-repo) links into TeamForge.
        gApi.projects().create("alpha-repo");
        RestResponse known = adminRestSession.get("/projects/alpha-repo/branches");
        assertTrue(known.getEntityContent(), known.getEntityContent()
                .contains("http://127.0.0.1:" + teamForgePort + "/ctf/code/git/alpha-repo/tree?treeId"));

        // The example TeamForge system turns UseInternalCodeBrowser on.
        Field field = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
        field.setAccessible(true);
        ChangeReportFormatter formatter = ((Plugin) field.get(this)).getSysInjector()
                .getInstance(RepositoryBrowserChangeFormatter.class);
        String line = formatter.newChange(new ChangeReportFormatter.Input() {
            @Override
            public Change change() {
                return change;
            }

            @Override
            public String subject() {
                return "A change";
            }

            @Override
            public Boolean isDraft() {
                return false;
            }

            @Override
            public Boolean isEdit() {
                return true;
            }
        });
        assertTrue(line, line.startsWith(" * A change [EDIT]:"));
        assertTrue(line, line.contains("TeamForge - ") && line.contains("Gerrit - "));
    }

    @Test
    public void corsPreflightIsAnsweredForAnyOrigin() throws Exception {
        // HttpURLConnection drops the Origin and Access-Control-* headers, so the request is
        // written by hand.
        try (Socket socket = new Socket("127.0.0.1", browserPort)) {
            socket.getOutputStream().write(("OPTIONS /git/api/2/changes HTTP/1.0\r\n"
                    + "Origin: http://elsewhere.example\r\n"
                    + "Access-Control-Request-Method: POST\r\n"
                    + "Access-Control-Request-Headers: Authorization\r\n\r\n").getBytes(UTF_8));
            String response = new String(ByteStreams.toByteArray(socket.getInputStream()), UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200"));
            assertTrue(response, response.contains("Access-Control-Allow-Origin: *"));
            assertTrue(response, response.contains("Access-Control-Allow-Headers: authorization,"));
        }
    }

    @Test
    public void userUnknownToGerritIsRefreshedThroughTheSyncServerFirst() throws Exception {
        Reply reply = call("GET", "/2/changes", token("bob", "bob"), null);
        assertTrue(syncRequests.toString(), syncRequests.contains("/api/refresh/users/bob"));
        // Still unknown after the refresh: the request runs as the anonymous user.
        assertEquals(reply.body, 403, reply.status);
    }

    private static String token(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + teamForgePort + "/sf/auth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + user + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(ByteStreams.toByteArray(in), UTF_8))
                    .getAsJsonObject().get("access_token").getAsString();
        }
    }

    private static Reply call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + browserPort + "/git/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Reply(status, in == null ? "" : new String(ByteStreams.toByteArray(in), UTF_8));
    }

    private static JsonElement json(Reply reply) {
        return new JsonParser().parse(reply.body);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(value + " not in " + array);
    }

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
