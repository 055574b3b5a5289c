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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.repository.browser.git.RepositoryBrowserChangeFormatter;
import com.google.common.io.ByteStreams;
import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.extensions.annotations.PluginData;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.common.ApprovalInfo;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.git.ChangeReportFormatter;
import com.google.gerrit.server.plugins.Plugin;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.project.SubmitRuleOptions;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.spi.ProviderInstanceBinding;
import com.google.inject.spi.ProvidesMethodBinding;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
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

    @Inject
    private ChangeData.Factory changeDataFactory;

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

        // A tree holding a submodule is listed whole.
        DirCacheEntry module = new DirCacheEntry("module");
        module.setFileMode(FileMode.GITLINK);
        module.setObjectId(ObjectId.fromString("0123456789012345678901234567890123456789"));
        RevTree tree = testRepo.tree(testRepo.file("docs/readme.txt", testRepo.blob("Hello browser\n")), module);
        testRepo.reset(testRepo.commit(tree, pushed.getCommit()));
        GitUtil.pushHead(testRepo, "refs/heads/master");
        Reply listed = call("GET", repo + "/trees/" + tree.name() + "/", alice, null);
        assertEquals(listed.body, 200, listed.status);
        find(json(listed).getAsJsonObject().getAsJsonArray("tree"), "path", "module");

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
        assertNull(listed.get("votes"));

        String id = listed.get("changeId").getAsString();
        Reply vote = call("POST", "/2/changes/" + id + "/votes/", alice,
                "{\"votes\":[{\"category\":\"Code-Review\",\"value\":1}],\"message\":\"Looks good\"}");
        assertEquals(vote.body, 200, vote.status);

        ApprovalInfo approval = gApi.changes().id(change.getChangeId()).get().labels.get("Code-Review").all
                .stream().filter(a -> "alice".equals(a.username)).findFirst().get();
        assertEquals(Integer.valueOf(1), approval.value);
        JsonObject labelled = json(call("GET", "/2/changes?gerrit_project=" + project.get() + "&include_labels=true",
                alice, null)).getAsJsonObject().getAsJsonArray("changes").get(0).getAsJsonObject();
        JsonObject aliceVote = labelled.getAsJsonArray("votes").get(0).getAsJsonObject();
        assertEquals("Code-Review", aliceVote.get("category").getAsString());
        assertEquals(1, aliceVote.get("value").getAsInt());
        assertEquals(1, labelled.getAsJsonArray("voteTotals").get(0).getAsJsonObject().get("value").getAsInt());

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

    @Test
    public void qualityGateChosenThroughTheApiIsWrittenAsOneLineRulesPlThatGerritRuns() throws Exception {
        Path gates = pluginDataDir();
        Files.write(gates.resolve("review.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\" name=\"review\"\n"
                + "    description=\"Owner's review\" version=\"1\" enableCodeReview=\"true\" enableVerification=\"false\">\n"
                + "  <cn:SubmitRule displayName=\"Code-Review-2-Enables-Submit\" actionIfSatisfied=\"allow\">\n"
                + "    <cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/>\n"
                + "  </cn:SubmitRule>\n"
                + "</cn:GerritWorkflow>\n").getBytes(UTF_8));
        String alice = token("alice", "alice");
        Reply listed = call("GET", "/2/qualityGates", alice, null);
        assertEquals(listed.body, 200, listed.status);
        assertEquals("review", json(listed).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());

        String gate = "/2/repos/" + project.get() + "/qualityGate";
        assertEquals(403, call("POST", gate, alice, "{\"name\":\"review\"}").status);
        String owner = token("admin", "admin");
        Reply set = call("POST", gate, owner, "{\"name\":\"review\"}");
        assertEquals(set.body, 204, set.status);
        String rules = rulesPl();
        assertTrue(rules, rules.startsWith("submit_rule(Z):-cn:workflow('<cn:GerritWorkflow ")
                && rules.endsWith("</cn:GerritWorkflow>', Z).") && !rules.contains("\n")
                && rules.contains("Owner&apos;s review"));
        assertEquals("Owner's review", json(call("GET", gate, alice, null)).getAsJsonObject()
                .get("description").getAsString());
        // Gerrit's submit rule evaluation runs it.
        PushOneCommit.Result change = createChange();
        assertEquals("NEED", changeDataFactory.create(db, project, change.getPatchSetId().getParentKey())
                .submitRecords(SubmitRuleOptions.defaults().build()).get(0).labels.stream()
                .filter(l -> l.label.equals("Code-Review-2-Enables-Submit")).findFirst().get().status.name());

        assertEquals(204, call("DELETE", gate, owner, null).status);
        assertNull(projectCache.get(project).getConfig().getRulesId());
    }

    @Test
    public void ownerSetsSubmitTypeAndLabelCopyPolicyOfTheProject() throws Exception {
        String path = "/2/projects/" + project.get();
        String owner = token("admin", "admin");
        assertEquals(403, call("POST", path + "/submitType/CHERRY_PICK", token("alice", "alice"), null).status);
        Reply set = call("POST", path + "/submitType/CHERRY_PICK", owner, null);
        assertEquals(set.body, 200, set.status);
        assertEquals(com.google.gerrit.extensions.client.SubmitType.CHERRY_PICK,
                projectCache.get(project).getProject().getSubmitType());

        String policy = path + "/labels/scoresCopyPolicies/copy_max_score?label=Code-Review";
        assertEquals(false, json(call("GET", policy, owner, null)).getAsJsonObject().get("enabled").getAsBoolean());
        Reply enabled = call("POST", policy, owner, "{\"enabled\":true}");
        assertEquals(enabled.body, 200, enabled.status);
        assertTrue(projectCache.get(project).getLabelTypes().byLabel("Code-Review").isCopyMaxScore());

        Reply config = call("GET", path + "/config", owner, null);
        assertEquals(config.body, 200, config.status);
        assertEquals("CHERRY_PICK", json(config).getAsJsonObject().getAsJsonObject("submitType").get("name").getAsString());
    }

    @Test
    public void blameDiffAndArchiveOfAFileChangedTwice() throws Exception {
        RevCommit first = pushFactory.create(db, admin.getIdent(), testRepo, "First", "notes.txt", "one\nsame\n")
                .to("refs/heads/master").getCommit();
        RevCommit second = pushFactory.create(db, admin.getIdent(), testRepo, "Second", "notes.txt", "two\nsame\n")
                .to("refs/heads/master").getCommit();
        String alice = token("alice", "alice");
        String repo = "/2/repos/" + project.get();

        Reply blame = call("GET", repo + "/contents/blame/notes.txt?refspec=master", alice, null);
        assertEquals(blame.body, 200, blame.status);
        JsonArray lines = json(blame).getAsJsonObject().getAsJsonArray("lines");
        assertEquals(second.name(), lines.get(0).getAsJsonObject().get("commit").getAsString());
        assertEquals(first.name(), lines.get(1).getAsJsonObject().get("commit").getAsString());

        Reply diff = call("GET", repo + "/contents/diff/notes.txt?refspec=" + second.name() + "&refspec_2="
                + first.name(), alice, null);
        assertEquals(diff.body, 200, diff.status);
        JsonArray diffLines = json(diff).getAsJsonObject().getAsJsonArray("diffLines");
        assertEquals("one", find(diffLines, "kind", "udiff-remove").get("text").getAsString());
        assertEquals("two", find(diffLines, "kind", "udiff-add").get("text").getAsString());

        HttpURLConnection archive = (HttpURLConnection) new URL("http://127.0.0.1:" + browserPort + "/git/api"
                + repo + "/download/?refspec=master&format=zip").openConnection();
        archive.setRequestProperty("Authorization", "Bearer " + alice);
        assertEquals(200, archive.getResponseCode());
        try (ZipInputStream zip = new ZipInputStream(archive.getInputStream())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null && !entry.getName().endsWith("notes.txt")) {
            }
            assertTrue("notes.txt not in the archive", entry != null);
            assertEquals("two\nsame\n", new String(ByteStreams.toByteArray(zip), UTF_8));
        }
    }

    @Test
    public void pullRequestFromABranchIsCreatedAndMerged() throws Exception {
        grant(Permission.CREATE, project, "refs/heads/*");
        RevCommit base = pushFactory.create(db, admin.getIdent(), testRepo, "Base", "a.txt", "a")
                .to("refs/heads/master").getCommit();
        RevCommit feature = pushFactory.create(db, admin.getIdent(), testRepo, "Feature work", "b.txt", "b")
                .to("refs/heads/feature").getCommit();
        testRepo.reset(base);
        pushFactory.create(db, admin.getIdent(), testRepo, "Master work", "c.txt", "c")
                .to("refs/heads/master").assertOkStatus();
        String integration = token("admin", "admin");

        Reply created = call("POST", "/2/changes", integration, "{\"project\":\"" + project.get()
                + "\",\"targetBranch\":\"master\",\"sourceBranch\":\"feature\",\"subject\":\"Merge feature\"}");
        assertEquals(created.body, 200, created.status);
        JsonObject pullRequest = json(created).getAsJsonObject();
        assertTrue(created.body, pullRequest.get("pullRequest").getAsBoolean());
        String id = pullRequest.get("changeId").getAsString();
        assertEquals(200, call("POST", "/2/changes/" + id + "/votes/", integration,
                "{\"votes\":[{\"category\":\"Code-Review\",\"value\":2}]}").status);
        Reply merged = call("POST", "/2/changes/" + id + "/merge/", integration, "{}");
        assertEquals(merged.body, 200, merged.status);

        try (Repository repo = repoManager.openRepository(project); RevWalk walk = new RevWalk(repo)) {
            ObjectId master = repo.exactRef("refs/heads/master").getObjectId();
            assertTrue(walk.isMergedInto(walk.parseCommit(feature), walk.parseCommit(master)));
        }
    }

    @Test
    public void backupRefIsListedAndDeletedThroughTheBrowser() throws Exception {
        RevCommit old = pushFactory.create(db, admin.getIdent(), testRepo, "Old", "a.txt", "old")
                .to("refs/heads/master").getCommit();
        String backup = "refs/rewrite/20260101120000-master-" + old.name() + "-admin";
        try (Repository repo = repoManager.openRepository(project)) {
            RefUpdate u = repo.updateRef(backup);
            u.setNewObjectId(old);
            assertEquals(RefUpdate.Result.NEW, u.update());
        }
        String integration = token("admin", "admin");
        String rewrites = "/2/repos/" + project.get() + "/rewrites/";

        Reply listed = call("GET", rewrites, integration, null);
        assertEquals(listed.body, 200, listed.status);
        JsonObject entry = find(json(listed).getAsJsonObject().getAsJsonArray("rewrites"), "reference", backup);
        assertEquals("rewrite", entry.get("type").getAsString());
        assertEquals(old.name(), entry.getAsJsonObject("oldCommit").get("sha").getAsString());

        Reply deleted = call("DELETE", rewrites + backup, integration, null);
        assertEquals(deleted.body, 204, deleted.status);
        try (Repository repo = repoManager.openRepository(project)) {
            assertNull(repo.exactRef(backup));
        }
    }

    @Test
    public void branchAndTagWithNotesAreCreatedAndDeleted() throws Exception {
        grant(Permission.PUSH, project, "refs/notes/*");
        RevCommit tip = pushFactory.create(db, admin.getIdent(), testRepo, "Tip", "a.txt", "a")
                .to("refs/heads/master").getCommit();
        String integration = token("admin", "admin");
        String repo = "/2/repos/" + project.get();

        Reply branch = call("POST", repo + "/branches/topic", integration, "{\"revision\":\"" + tip.name() + "\"}");
        assertEquals(branch.body, 200, branch.status);
        Reply tag = call("POST", repo + "/tags/v1", integration, "{\"revision\":\"" + tip.name()
                + "\",\"message\":\"Release 1\",\"notes\":\"Built by CI\"}");
        assertEquals(tag.body, 200, tag.status);
        // Each page of a list sorted by name links to the next page sorted the same way.
        Reply page = call("GET", repo + "/branches/?sort_by=name&limit=1", integration, null);
        assertTrue(page.body, json(page).getAsJsonObject().getAsJsonObject("_links").getAsJsonObject("next")
                .get("href").getAsString().contains("sort_by=name"));
        try (Repository r = repoManager.openRepository(project)) {
            assertEquals(tip, r.exactRef("refs/heads/topic").getObjectId());
            assertEquals(tip, r.peel(r.exactRef("refs/tags/v1")).getPeeledObjectId());
        }
        Reply read = call("GET", repo + "/tags/v1", integration, null);
        assertEquals("Built by CI", json(read).getAsJsonObject().getAsJsonObject("note").get("data").getAsString().trim());

        assertEquals(204, call("DELETE", repo + "/tags/v1", integration, null).status);
        assertEquals(204, call("DELETE", repo + "/branches/topic", integration, null).status);
        try (Repository r = repoManager.openRepository(project)) {
            assertNull(r.exactRef("refs/tags/v1"));
            assertNull(r.exactRef("refs/heads/topic"));
        }
    }

    @Test
    public void noteOnACommitIsAddedReadAndDeleted() throws Exception {
        grant(Permission.PUSH, project, "refs/notes/*");
        RevCommit tip = pushFactory.create(db, admin.getIdent(), testRepo, "Tip", "a.txt", "a")
                .to("refs/heads/master").getCommit();
        String integration = token("admin", "admin");
        String note = "/2/repos/" + project.get() + "/notes/" + tip.name() + "/";

        Reply added = call("POST", note, integration, "{\"message\":\"Reviewed\"}");
        assertEquals(added.body, 200, added.status);
        assertEquals("Reviewed", json(call("GET", note, integration, null)).getAsJsonObject()
                .get("data").getAsString().trim());
        assertEquals(204, call("DELETE", note, integration, null).status);
        assertEquals(404, call("GET", note, integration, null).status);
    }

    @Test
    public void repositoryParametersAreReadAndWrittenInTeamForge() throws Exception {
        try {
            gApi.projects().create("beta-repo");
        } catch (ResourceConflictException exists) {
            // made by an earlier test
        }
        String params = "/2/repos/beta-repo/params/";
        String integration = token("admin", "admin");
        Reply read = call("GET", params, integration, null);
        assertEquals(read.body, 200, read.status);
        assertEquals("default", json(read).getAsJsonObject().getAsJsonArray("RepoCategory").get(0).getAsString());

        String update = "{\"ProtectHistory\":[\"false\"],\"RepoCategory\":[\"tools\"]}";
        assertEquals(403, call("POST", params, token("alice", "alice"), update).status);
        Reply written = call("POST", params, integration, update);
        assertEquals(written.body, 204, written.status);
        assertEquals("tools", json(call("GET", params, integration, null)).getAsJsonObject()
                .getAsJsonArray("RepoCategory").get(0).getAsString());
    }

    @Test
    public void fileEditedInAChangeIsPublishedAsANewPatchSet() throws Exception {
        PushOneCommit.Result change = createChange();
        String integration = token("admin", "admin");
        String id = "/2/changes/" + change.getChangeId();

        // Without a body, the edit is made empty.
        Reply empty = call("POST", id + "/edit/", integration, "");
        assertEquals(empty.body, 200, empty.status);
        assertTrue(gApi.changes().id(change.getChangeId()).edit().get().isPresent());
        Reply edited = call("PUT", id + "/edit/docs/new.txt", integration, "Edited\n", "text/plain");
        assertEquals(edited.body, 204, edited.status);
        Reply published = call("POST", id + "/edit:publish/", integration, null);
        assertEquals(published.body, 200, published.status);

        assertEquals(2, gApi.changes().id(change.getChangeId()).get().revisions.size());
        assertEquals("Edited\n", gApi.changes().id(change.getChangeId()).current().file("docs/new.txt")
                .content().asString());
    }

    @Test
    public void branchComparedWithMasterGivesItsOwnCommitsAndDivergence() throws Exception {
        grant(Permission.CREATE, project, "refs/heads/*");
        RevCommit base = pushFactory.create(db, admin.getIdent(), testRepo, "Base", "a.txt", "a")
                .to("refs/heads/master").getCommit();
        pushFactory.create(db, admin.getIdent(), testRepo, "Feature one", "b.txt", "b").to("refs/heads/feature");
        RevCommit two = pushFactory.create(db, admin.getIdent(), testRepo, "Feature two", "b.txt", "bb")
                .to("refs/heads/feature").getCommit();
        testRepo.reset(base);
        pushFactory.create(db, admin.getIdent(), testRepo, "Master work", "c.txt", "c")
                .to("refs/heads/master").assertOkStatus();

        Reply compared = call("GET", "/2/repos/" + project.get()
                + "/branches/compare/feature?base_branch=master&include_divergence=1", token("alice", "alice"), null);
        assertEquals(compared.body, 200, compared.status);
        JsonObject commits = json(compared).getAsJsonObject();
        assertEquals(2, commits.getAsJsonObject("divergence").get("ahead").getAsInt());
        assertEquals(1, commits.getAsJsonObject("divergence").get("behind").getAsInt());
        assertEquals(2, commits.getAsJsonArray("commits").size());
        assertEquals(two.name(), commits.getAsJsonArray("commits").get(0).getAsJsonObject().get("sha").getAsString());
    }

    @Test
    public void changeIsAbandonedAndRestoredThroughTheApi() throws Exception {
        PushOneCommit.Result change = createChange();
        String integration = token("admin", "admin");
        String id = "/2/changes/" + change.getChangeId();

        Reply abandoned = call("POST", id + "/abandon/", integration, "{\"message\":\"Not now\"}");
        assertEquals(abandoned.body, 200, abandoned.status);
        assertEquals(ChangeStatus.ABANDONED, gApi.changes().id(change.getChangeId()).get().status);
        Reply restored = call("POST", id + "/restore/", integration, "{}");
        assertEquals(restored.body, 200, restored.status);
        assertEquals(ChangeStatus.NEW, gApi.changes().id(change.getChangeId()).get().status);
    }

    @Test
    public void reviewerIsAddedAndSuggestedThroughTheApi() throws Exception {
        PushOneCommit.Result change = createChange();
        String integration = token("admin", "admin");
        String id = "/2/changes/" + change.getChangeId();

        Reply suggested = call("GET", id + "/reviewers/suggest/?query=ali", integration, null);
        assertEquals(suggested.body, 200, suggested.status);
        assertTrue(suggested.body, suggested.body.contains("alice"));
        Reply added = call("POST", id + "/reviewers/", integration, "{\"reviewer\":\"alice\"}");
        assertEquals(added.body, 200, added.status);
        assertTrue(gApi.changes().id(change.getChangeId()).get().reviewers.values().stream()
                .flatMap(java.util.Collection::stream).anyMatch(r -> "alice".equals(r.username)));
    }

    @Test
    public void changeIsCherryPickedToAnotherBranch() throws Exception {
        grant(Permission.CREATE, project, "refs/heads/*");
        gApi.projects().name(project.get()).branch("stable").create(new com.google.gerrit.extensions.api.projects.BranchInput());
        PushOneCommit.Result change = createChange();
        String integration = token("admin", "admin");

        Reply picked = call("POST", "/2/changes/" + change.getChangeId() + "/cherry_pick/", integration,
                "{\"destination\":\"stable\",\"message\":\"Picked\"}");
        assertEquals(picked.body, 200, picked.status);
        assertEquals(1, gApi.changes().query("project:" + project.get() + " branch:stable").get().size());
    }

    @Test
    public void reviewCreatedWithAFileIsPublishedWithTheFileInItsEdit() throws Exception {
        String integration = token("admin", "admin");
        Reply created = call("POST", "/2/changes", integration, "{\"project\":\"" + project.get()
                + "\",\"targetBranch\":\"master\",\"subject\":\"New doc\",\"publish\":true,"
                + "\"filename\":\"docs/new.txt\",\"content\":\"Hello\\n\"}");
        assertEquals(created.body, 200, created.status);
        String id = json(created).getAsJsonObject().get("changeId").getAsString();

        assertEquals(ChangeStatus.NEW, gApi.changes().id(id).get().status);
        assertEquals("Hello\n", gApi.changes().id(id).edit().getFile("docs/new.txt").get().asString());
        // An empty source branch also makes a regular review, not a pull request.
        Reply regular = call("POST", "/2/changes", integration, "{\"project\":\"" + project.get()
                + "\",\"targetBranch\":\"master\",\"sourceBranch\":\"\",\"subject\":\"Another doc\"}");
        assertEquals(regular.body, 200, regular.status);
    }

    @Test
    public void filesAndDiffOfAPatchSet() throws Exception {
        String alice = token("alice", "alice");
        // Side by side, rows that only the left side has take no right line number.
        pushFactory.create(db, admin.getIdent(), testRepo, "Base", "notes.txt", "a\nb\nc\nsame\n").to("refs/heads/master");
        PushOneCommit.Result shorter = pushFactory.create(db, admin.getIdent(), testRepo, "Shorter", "notes.txt", "x\nsame\n")
                .to("refs/for/master");
        Reply sideBySide = call("GET", "/2/changes/" + shorter.getChangeId() + "/diff/?file_path=notes.txt&diff_type=sidebyside",
                alice, null);
        assertEquals(sideBySide.body, 200, sideBySide.status);
        assertEquals(2, find(json(sideBySide).getAsJsonObject().getAsJsonArray("diffLines"), "kind", "context")
                .get("lineNumRight").getAsInt());

        PushOneCommit.Result change = createChange();
        String id = "/2/changes/" + change.getChangeId();

        Reply files = call("GET", id + "/files/", alice, null);
        assertEquals(files.body, 200, files.status);
        find(json(files).getAsJsonObject().getAsJsonArray("files"), "filename", PushOneCommit.FILE_NAME);
        Reply diff = call("GET", id + "/diff/?file_path=" + PushOneCommit.FILE_NAME, alice, null);
        assertEquals(diff.body, 200, diff.status);
        assertEquals(PushOneCommit.FILE_CONTENT, find(json(diff).getAsJsonObject().getAsJsonArray("diffLines"),
                "kind", "udiff-add").get("text").getAsString());
    }

    private Injector pluginInjector() throws Exception {
        Field field = LightweightPluginDaemonTest.class.getDeclaredField("plugin");
        field.setAccessible(true);
        return ((Plugin) field.get(this)).getSysInjector();
    }

    /**
     * The plugin's data directory, where an administrator puts the quality gates. A real server
     * gives every plugin one; the test server gives none, so one is set in the plugin's own
     * module.
     */
    private Path pluginDataDir() throws Exception {
        ProviderInstanceBinding<?> binding = (ProviderInstanceBinding<?>)
                pluginInjector().getBinding(Key.get(Path.class, PluginData.class));
        Object module = ((ProvidesMethodBinding<?>) binding.getProviderInstance()).getEnclosingInstance();
        Field field = module.getClass().getDeclaredField("dataDir");
        field.setAccessible(true);
        Path dir = Files.createTempDirectory("plugin-data");
        field.set(module, dir);
        return dir;
    }

    private String rulesPl() throws Exception {
        ObjectId rules = projectCache.get(project).getConfig().getRulesId();
        try (Repository repo = repoManager.openRepository(project)) {
            return new String(repo.open(rules).getBytes(), UTF_8);
        }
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
        return call(method, path, token, body, "application/json");
    }

    private static Reply call(String method, String path, String token, String body, String contentType)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + browserPort + "/git/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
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
