package com.galroto.gerrit;

import static com.galroto.gerrit.TeamForgeStandInSupport.copyExampleData;
import static com.galroto.gerrit.TeamForgeStandInSupport.integrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.storePassword;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.acceptance.UseLocalDisk;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.api.changes.ReviewInput;
import com.google.gerrit.extensions.api.projects.ProjectInput;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Test;

import teamforge.standin.TeamForgeStandIn;

/**
 * The teamforge-notification plugin as Gerrit loads it, against the TeamForge stand-in (its
 * example data: repositories alpha-repo and beta-repo, forum1001 and forum1003 in alpha's project) and the
 * RabbitMQ server on 127.0.0.1:5672. The push test keeps its repositories on disk, as
 * git-multimail reads them there.
 */
@TestPlugin(name = "teamforge-notification", sysModule = "com.galroto.gerrit.TeamForgeNotifyModule")
public class NotificationTest extends LightweightPluginDaemonTest {
    private static final String ALPHA = "alpha-repo";
    private static final String NOTIFICATIONS = "/projects/" + ALPHA + "/teamforge-notification~notifications";
    private static int teamForgePort;
    private static java.nio.file.Path teamForgeData;

    @Inject
    private SecureStore secureStore;

    @Inject
    private SitePaths sitePaths;

    @Inject
    private AuditService auditService;

    @ConfigSuite.Default
    public static Config teamForgeConfig() throws Exception {
        String base = System.getProperty("basedir", ".");
        // One stand-in for the class: the config is asked for again for each new server.
        if (teamForgePort == 0) {
            teamForgeData = copyExampleData();
            TeamForgeStandIn teamForge = startStandIn(teamForgeData);
            teamForgePort = teamForge.port();
        }

        Config cfg = standInConfig(teamForgePort);
        cfg.setInt("teamforge", null, "notificationMaxPythonExecutors", 1);
        cfg.setString("teamforge", null, "notificationGitMultiMailPyPath",
                Paths.get(base, "../stubs/git-multimail").toAbsolutePath().normalize().toString());
        return cfg;
    }

    /** The integration user's password and this Gerrit's external system, as the sync plugin's init step leaves them. */
    @Override
    @Before
    public void setUp() throws Exception {
        storePassword(sitePaths, secureStore);
        secureStore.set("teamforge", null, "scmSharedSecret", "stand-in-secret");
        integrationConfig(sitePaths).save();
        super.setUp();
    }

    @Test
    @UseLocalDisk
    public void pushMakesCommitObjectForumTopicAndGitPushMessage() throws Exception {
        useProject(ALPHA);
        RestResponse r = adminRestSession.put(NOTIFICATIONS, notificationInput("forum1001"));
        r.assertOK();
        JsonObject config = json(r);
        assertEquals(0, config.get("error_code").getAsInt());
        assertEquals("Commit notifications",
                config.getAsJsonArray("notifications").get(0).getAsJsonObject().get("title").getAsString());
        adminRestSession.put(NOTIFICATIONS, notificationInput("forum1003")).assertOK();

        try (Connection amqp = rabbitMq(); Channel channel = amqp.createChannel()) {
            channel.queueDeclare("orchestrate.custom", true, false, false, null);
            channel.queuePurge("orchestrate.custom");

            RevCommit commit = pushToMaster("Add a.txt").getCommit();
            // Its mails wait behind the first push's: git-multimail runs one at a time here.
            pushToMaster("Add b.txt");

            JsonObject object = awaitState("commits", c -> c.toString().contains(commit.name()));
            assertEquals("/var/gerrit/git/alpha-repo", object.get("scmDirectory").getAsString());
            JsonObject topic = awaitTopic(t -> t.toString().contains("Add a.txt"));
            assertTrue(topic.toString(), topic.get("title").getAsString().contains("[alpha-repo]"));
            // Each forum with the ref-update flag gets its own topic of each push.
            for (String forum : new String[] {"forum1001", "forum1003"}) {
                awaitState("forums", f -> f.get("id").getAsString().equals(forum)
                        && f.getAsJsonArray("topics").toString().contains("Add b.txt"));
            }

            JsonObject message = awaitMessage(channel, "orchestrate.custom");
            assertTrue(message.toString(), message.getAsJsonObject("custom_data")
                    .getAsJsonArray("associated_remote_id").toString().contains(commit.name()));
            assertNotNull(message.get("source_association_key"));
        }
    }

    @Test
    public void historyProtectionEventIsPostedToForum() throws Exception {
        useProject(ALPHA);
        adminRestSession.put(NOTIFICATIONS, notificationInput("forum1001")).assertOK();
        String oldRev = "1111111111111111111111111111111111111111";
        ListMultimap<String, Object> params = ArrayListMultimap.create();
        params.put(HistoryProtectionAuditEvent.PARAM_PROJECT_KEY, ALPHA);
        params.put(HistoryProtectionAuditEvent.PARAM_BRANCH_KEY, "refs/heads/guarded");
        params.put(HistoryProtectionAuditEvent.PARAM_OLD_SHA1, oldRev);
        params.put(HistoryProtectionAuditEvent.PARAM_NEW_SHA1, "0000000000000000000000000000000000000000");

        auditService.dispatch(new HistoryProtectionAuditEvent(null, user(admin),
                HistoryProtectionAuditEvent.BRANCH_DELETION, System.currentTimeMillis(), params, null));

        awaitTopic(t -> t.toString().contains("refs/heads/guarded"));
    }

    @Test
    public void suggestOffersForumsOfTheRepositorysProject() throws Exception {
        useProject(ALPHA);
        RestResponse r = adminRestSession.get("/projects/" + ALPHA + "/teamforge-notification~suggest-notifications?q=commit");
        r.assertOK();
        JsonArray suggestions = new JsonParser().parse(r.getReader()).getAsJsonArray();
        assertEquals(1, suggestions.size());
        assertEquals("forum1001", suggestions.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void voteSendsReviewMessage() throws Exception {
        useProject(ALPHA);
        try (Connection amqp = rabbitMq(); Channel channel = amqp.createChannel()) {
            channel.queueDeclare("orchestrate.reviews", true, false, false, null);
            channel.queuePurge("orchestrate.reviews");
            PushOneCommit.Result change = createChange();
            gApi.changes().id(change.getChangeId()).current().review(ReviewInput.approve());

            String status;
            do {
                status = awaitMessage(channel, "orchestrate.reviews").getAsJsonObject("request_data")
                        .getAsJsonObject("status").get("reason").getAsString();
            } while (!status.contains("voted for"));
            assertTrue(status, status.endsWith("voted for value '+2 Looks good to me, approved' in flag 'Code-Review'"));

            // The plugin's stop closes its RabbitMQ connections and ends their cleaner.
            Field field = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
            field.setAccessible(true);
            ((LifecycleListener) ((Plugin) field.get(this)).getSysInjector().getInstance(
                    Class.forName("com.galroto.gerrit.transports.orc.RabbitMqConnectionCacheCleaner"))).stop();
            for (int i = 0; Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("RabbitMQ-")); i++) {
                assertTrue("RabbitMQ threads still running", i < 100);
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void commitMessageTeamForgeRefusesIsRejected() throws Exception {
        useProject("beta-repo");
        grant(Permission.PUSH, project, "refs/heads/*");
        PushOneCommit.Result r = pushFactory.create(db, admin.getIdent(), testRepo, "No artifact", "b.txt", "b")
                .to("refs/heads/master");
        r.assertErrorStatus();
        assertTrue(r.getMessage(), r.getMessage().contains("artifact"));
    }

    @Test
    public void pushIsPostedToWebhook() throws Exception {
        useProject(ALPHA);
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        HttpServer server = webhook(posts);
        try {
            RevCommit commit = pushToMaster("Hooked").getCommit();

            String[] post = awaitPost(posts, "ref-updated", commit.name());
            assertEquals("git", post[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void voteIsPostedToWebhookWithChangeAndApprovals() throws Exception {
        useProject(ALPHA);
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        HttpServer server = webhook(posts);
        try {
            PushOneCommit.Result change = createChange();
            gApi.changes().id(change.getChangeId()).current().review(ReviewInput.approve());

            JsonObject body = new JsonParser().parse(awaitPost(posts, "comment-added", change.getChangeId())[1])
                    .getAsJsonObject();
            assertEquals(change.getCommit().name(),
                    body.getAsJsonObject("patch_set").get("revision").getAsString());
            JsonObject approval = body.getAsJsonArray("approvals").get(0).getAsJsonObject();
            assertEquals("Code-Review", approval.get("type").getAsString());
            assertEquals("2", approval.get("value").getAsString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void submitSendsMergedReviewMessage() throws Exception {
        useProject(ALPHA);
        try (Connection amqp = rabbitMq(); Channel channel = amqp.createChannel()) {
            channel.queueDeclare("orchestrate.reviews", true, false, false, null);
            channel.queuePurge("orchestrate.reviews");
            PushOneCommit.Result change = createChange();
            gApi.changes().id(change.getChangeId()).current().review(ReviewInput.approve());
            gApi.changes().id(change.getChangeId()).current().submit();

            JsonObject status;
            do {
                status = awaitMessage(channel, "orchestrate.reviews").getAsJsonObject("request_data")
                        .getAsJsonObject("status");
            } while (!status.get("type").getAsString().equals("submitted"));
            assertTrue(status.toString(), status.get("reason").getAsString().startsWith("Change merged by "));
        }
    }

    @Test
    public void deletedNotificationIsNoLongerListed() throws Exception {
        useProject(ALPHA);
        adminRestSession.put(NOTIFICATIONS, notificationInput("forum1001")).assertOK();
        JsonObject in = new JsonObject();
        in.addProperty("transport_id", "forum1001");
        adminRestSession.post("/projects/" + ALPHA + "/teamforge-notification~delete-notification", in).assertOK();

        RestResponse listed = adminRestSession.get(NOTIFICATIONS);
        listed.assertOK();
        JsonObject config = json(listed);
        assertEquals(0, config.get("error_code").getAsInt());
        assertEquals(0, config.getAsJsonArray("notifications").size());
    }

    @Test
    @UseLocalDisk
    public void forumDeletedInTeamForgeIsRemovedFromTheConfigurationAtTheNextPush() throws Exception {
        useProject(ALPHA);
        adminRestSession.put(NOTIFICATIONS, notificationInput("forum1001")).assertOK();
        // The forum is deleted in TeamForge: the stand-in's data, as it is now, without it.
        JsonObject data = state();
        JsonElement forum = null;
        for (JsonElement f : data.getAsJsonArray("forums")) {
            if (f.getAsJsonObject().get("id").getAsString().equals("forum1001")) {
                forum = f;
            }
        }
        data.getAsJsonArray("forums").remove(forum);
        java.nio.file.Files.write(teamForgeData, data.toString().getBytes(UTF_8));
        try {
            pushToMaster("After the forum went");
            JsonObject config = null;
            for (int i = 0; i < 300; i++) {
                config = json(adminRestSession.get(NOTIFICATIONS));
                if (config.getAsJsonArray("notifications").size() == 0) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals(0, config.get("error_code").getAsInt());
            assertEquals(0, config.getAsJsonArray("notifications").size());
        } finally {
            JsonObject now = state();
            now.getAsJsonArray("forums").add(forum);
            java.nio.file.Files.write(teamForgeData, now.toString().getBytes(UTF_8));
        }
    }

    /** A server recording the posts it gets, as the webhook remote "tf" of the current project. */
    private HttpServer webhook(BlockingQueue<String[]> posts) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            try (InputStream in = x.getRequestBody()) {
                posts.add(new String[] {x.getRequestHeaders().getFirst("X-Ctf-Scm"),
                        new String(readAll(in), UTF_8)});
            }
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        GitUtil.fetch(testRepo, RefNames.REFS_CONFIG + ":config");
        testRepo.reset("config");
        pushFactory.create(db, admin.getIdent(), testRepo, "Webhook", "teamforge-notification.config",
                "[remote \"tf\"]\n  url = http://127.0.0.1:" + server.getAddress().getPort() + "/hook\n")
                .to(RefNames.REFS_CONFIG).assertOkStatus();
        testRepo.reset("origin/master");
        return server;
    }

    /** The first post of that event type whose body holds the text. */
    private static String[] awaitPost(BlockingQueue<String[]> posts, String type, String text) throws Exception {
        String[] post;
        do {
            post = posts.poll(30, TimeUnit.SECONDS);
            assertNotNull("no " + type + " post", post);
        } while (!post[1].contains("\"" + type + "\"") || !post[1].contains(text));
        return post;
    }

    /** The project of that name (made with an initial commit if it does not exist yet: the tests share one server). */
    private void useProject(String name) throws Exception {
        ProjectInput in = new ProjectInput();
        in.name = name;
        in.createEmptyCommit = true;
        try {
            gApi.projects().create(in);
        } catch (ResourceConflictException exists) {
            // made by an earlier test
        }
        project = new Project.NameKey(name);
        testRepo = cloneProject(project);
    }

    private PushOneCommit.Result pushToMaster(String subject) throws Exception {
        grant(Permission.PUSH, project, "refs/heads/*");
        PushOneCommit.Result r = pushFactory.create(db, admin.getIdent(), testRepo, subject, "a.txt", subject)
                .to("refs/heads/master");
        r.assertOkStatus();
        return r;
    }

    private static JsonObject notificationInput(String forum) {
        JsonObject in = new JsonObject();
        in.addProperty("transport_id", forum);
        in.addProperty("ref_updates", true);
        in.addProperty("history_protection", true);
        in.addProperty("project_config", false);
        return in;
    }

    private static Connection rabbitMq() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        return factory.newConnection();
    }

    private static JsonObject awaitMessage(Channel channel, String queue) throws Exception {
        for (int i = 0; i < 300; i++) {
            GetResponse m = channel.basicGet(queue, true);
            if (m != null) {
                return new JsonParser().parse(new String(m.getBody(), UTF_8)).getAsJsonObject();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message on " + queue);
    }

    private static JsonObject awaitState(String list, Predicate<JsonObject> match) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (JsonElement e : state().getAsJsonArray(list)) {
                if (match.test(e.getAsJsonObject())) {
                    return e.getAsJsonObject();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing matching in " + list + ": " + state().get(list));
    }

    private static JsonObject awaitTopic(Predicate<JsonObject> match) throws Exception {
        JsonObject forum = awaitState("forums", f -> {
            JsonArray topics = f.getAsJsonArray("topics");
            for (JsonElement t : topics) {
                if (match.test(t.getAsJsonObject())) {
                    return true;
                }
            }
            return false;
        });
        for (JsonElement t : forum.getAsJsonArray("topics")) {
            if (match.test(t.getAsJsonObject())) {
                return t.getAsJsonObject();
            }
        }
        throw new AssertionError();
    }

    private static JsonObject state() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + teamForgePort + "/stub/state").openStream()) {
            return new JsonParser().parse(new String(readAll(in), UTF_8)).getAsJsonObject();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject json(RestResponse r) throws Exception {
        return new JsonParser().parse(r.getReader()).getAsJsonObject();
    }
}
