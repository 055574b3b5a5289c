package com.galroto.gerrit;

import static com.galroto.gerrit.TeamForgeStandInSupport.exampleJson;
import static com.galroto.gerrit.TeamForgeStandInSupport.freePort;
import static com.galroto.gerrit.TeamForgeStandInSupport.integrationConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.listenUrl;
import static com.galroto.gerrit.TeamForgeStandInSupport.standInConfig;
import static com.galroto.gerrit.TeamForgeStandInSupport.startStandIn;
import static com.galroto.gerrit.TeamForgeStandInSupport.storePassword;
import static com.galroto.gerrit.TeamForgeStandInSupport.writeData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.rest.DeleteRewrite;
import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.RestResponse;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.registration.RegistrationHandle;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.testutil.ConfigSuite;
import com.google.gerrit.testutil.FakeEmailSender;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.junit.Before;
import org.junit.Test;

import teamforge.standin.TeamForgeStandIn;

/**
 * History protection in the teamforge-historyprotection plugin as Gerrit loads it, against the
 * TeamForge stand-in, whose Git external system enforces history protection.
 */
@TestPlugin(name = "teamforge-historyprotection",
        sysModule = "com.galroto.gerrit.TeamForgeHistoryProtectionModule")
public class HistoryProtectionTest extends LightweightPluginDaemonTest {
    private static final String REWRITES = "/teamforge-historyprotection~rewrites";
    private static final String CAPABILITY = "teamforge-historyprotection-deleteHistoryProtectionRefs";

    @Inject
    private SecureStore secureStore;

    @Inject
    private SitePaths sitePaths;

    @Inject
    private DynamicSet<AuditListener> auditListeners;

    @ConfigSuite.Default
    public static Config teamForgeConfig() throws Exception {
        JsonObject data = exampleJson();
        JsonObject params = data.getAsJsonArray("externalSystems").get(0).getAsJsonObject()
                .getAsJsonObject("adapterParams");
        JsonArray names = params.getAsJsonArray("names");
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).getAsString().equals("EnforceHistoryProtection")) {
                params.getAsJsonArray("values").set(i, new JsonPrimitive("true"));
            }
        }
        TeamForgeStandIn teamForge = startStandIn(writeData(data));

        Config cfg = standInConfig(teamForge.port());
        cfg.setString("repository-browser", null, "listenUrl", listenUrl(freePort()));
        return cfg;
    }

    /**
     * Before the plugin loads: the integration user's password is in the secure store, and the
     * external system of this Gerrit is recorded beside the site's repositories, as the sync
     * plugin's init step does.
     */
    @Override
    @Before
    public void setUp() throws Exception {
        storePassword(sitePaths, secureStore);
        integrationConfig(sitePaths).save();
        super.setUp();
    }

    @Test
    public void forcedPushKeepsOldTipInABackupThatIsListedMailedAndDeleted() throws Exception {
        RevCommit oldTip = pushCommit("refs/heads/master").getCommit();
        sender.clear();
        String backup = rewriteMaster();
        assertTrue(backup, backup.startsWith("refs/rewrite/"));
        assertEquals(oldTip, serverRef(backup).getObjectId());

        JsonObject listed = rewrites();
        assertEquals(project.get(), listed.get("project_name").getAsString());
        assertTrue(listed.get("can_delete").getAsBoolean());
        JsonObject entry = listed.getAsJsonArray("backups").get(0).getAsJsonObject();
        assertEquals(backup, entry.get("ref").getAsString());
        assertEquals(oldTip.name(), entry.get("old_rev").getAsString());

        FakeEmailSender.Message mail = sender.getMessages().get(0);
        assertTrue(mail.rcpt().contains(admin.emailAddress));
        assertTrue(mail.body(), mail.body().contains(oldTip.name()));

        List<AuditEvent> audited = new CopyOnWriteArrayList<>();
        RegistrationHandle listening = auditListeners.add(audited::add);
        try {
            adminRestSession.post("/projects/" + project.get() + REWRITES + ":delete",
                    new DeleteRewrite.Input(backup)).assertOK();
        } finally {
            listening.remove();
        }
        assertNull(serverRef(backup));
        assertEquals(0, rewrites().getAsJsonArray("backups").size());
        // The audit event of the permanent delete, which the forum post is made of, names the commit.
        AuditEvent deleted = audited.stream().filter(e -> e instanceof HistoryProtectionAuditEvent)
                .findFirst().get();
        assertEquals(oldTip.name(), HistoryProtectionAuditEvent.getOldSha1(deleted));
    }

    @Test
    public void projectsMenuOpensThePluginsScreenOfTheProject() throws Exception {
        RestResponse menus = adminRestSession.get("/config/server/top-menus");
        menus.assertOK();
        assertTrue(menus.getEntityContent(),
                menus.getEntityContent().contains("#/x/teamforge-historyprotection/list/${projectName}"));
    }

    @Test
    public void deletedBranchIsKeptUnderRefsDelete() throws Exception {
        grant(Permission.CREATE, project, "refs/heads/*");
        RevCommit tip = pushCommit("refs/heads/feature").getCommit();
        PushResult r = GitUtil.pushOne(testRepo, "", "refs/heads/feature", false, false, null);
        assertEquals(RemoteRefUpdate.Status.OK, r.getRemoteUpdate("refs/heads/feature").getStatus());

        Map<String, Ref> deleted = serverRefs("refs/delete/");
        assertEquals(1, deleted.size());
        Ref backup = deleted.values().iterator().next();
        assertTrue(backup.getName(), backup.getName().endsWith("-feature--admin"));
        assertEquals(tip, backup.getObjectId());
    }

    @Test
    public void backupCannotBeDeletedByPushOfUserWithoutCapability() throws Exception {
        pushCommit("refs/heads/master");
        String backup = rewriteMaster();
        grant(Permission.PUSH, project, "refs/*", true, SystemGroupBackend.REGISTERED_USERS);
        PushResult r = GitUtil.pushOne(cloneProject(project, user), "", backup, false, false, null);
        assertEquals(RemoteRefUpdate.Status.REJECTED_OTHER_REASON, r.getRemoteUpdate(backup).getStatus());
        assertNotNull(serverRef(backup));
    }

    @Test
    public void ownerWithCapabilityMayDeleteABackupByPush() throws Exception {
        pushCommit("refs/heads/master");
        String backup = rewriteMaster();
        grant(Permission.OWNER, project, "refs/*", false, SystemGroupBackend.REGISTERED_USERS);
        grant(Permission.PUSH, project, "refs/*", true, SystemGroupBackend.REGISTERED_USERS);
        allowGlobalCapabilities(SystemGroupBackend.REGISTERED_USERS, CAPABILITY);
        try {
            sender.clear();
            PushResult r = GitUtil.pushOne(cloneProject(project, user), "", backup, false, false, null);
            assertEquals(RemoteRefUpdate.Status.OK, r.getRemoteUpdate(backup).getStatus());
            assertNull(serverRef(backup));
            assertEquals(1, sender.getMessages().size());
        } finally {
            removeGlobalCapabilities(SystemGroupBackend.REGISTERED_USERS, CAPABILITY);
        }
    }

    /** Pushes a new commit directly to the branch, as an administrator allowed to force. */
    private PushOneCommit.Result pushCommit(String branch) throws Exception {
        grant(Permission.PUSH, project, "refs/heads/*", true);
        PushOneCommit.Result r = pushFactory.create(db, admin.getIdent(), testRepo, "first", "a.txt", "a").to(branch);
        r.assertOkStatus();
        return r;
    }

    /** Force-pushes a commit that does not contain master's tip; returns the backup ref it left. */
    private String rewriteMaster() throws Exception {
        testRepo.reset(getRemoteHead().getParent(0));
        PushOneCommit push = pushFactory.create(db, admin.getIdent(), testRepo, "second", "b.txt", "b");
        push.setForce(true);
        push.to("refs/heads/master").assertOkStatus();
        Map<String, Ref> rewrites = serverRefs("refs/rewrite/");
        assertEquals(1, rewrites.size());
        return rewrites.keySet().iterator().next();
    }

    private JsonObject rewrites() throws Exception {
        RestResponse r = adminRestSession.get("/projects/" + project.get() + REWRITES);
        r.assertOK();
        return new JsonParser().parse(r.getReader()).getAsJsonObject();
    }

    private Ref serverRef(String name) throws Exception {
        try (Repository r = repoManager.openRepository(project)) {
            return r.exactRef(name);
        }
    }

    private Map<String, Ref> serverRefs(String prefix) throws Exception {
        try (Repository r = repoManager.openRepository(project)) {
            Map<String, Ref> refs = r.getRefDatabase().getRefs(prefix);
            return refs.entrySet().stream().collect(java.util.stream.Collectors.toMap(
                    e -> prefix + e.getKey(), Map.Entry::getValue));
        }
    }
}
