/*
 * Makes the groups referenced by a project's configuration present in the review database. An
 * internal group UUID from the config with no group of the same name gets a new database group.
 * The Administrators and Non-Interactive Users groups instead get their UUIDs rewritten to the
 * config's values. restoreAllProjects applies this to All-Projects, and restore(RefUpdatedEvent)
 * applies it to the event's project, but only when the updated ref is refs/meta/config. Each group
 * uses its own database session, and after a UUID update the group and the cached gerrit account
 * are evicted so later lookups load fresh data.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.server.AccountGroupAccess;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates internal groups that are not in DB and updates the uuids of known internal groups
 */
class InternalGroupRestorer {
    private static final String ADMINS = "Administrators";
    private static final String NON_INTERACTIVE_USERS = "Non-Interactive Users";
    private static final Logger LOG = LoggerFactory.getLogger(InternalGroupRestorer.class);
    private final GroupCache groupCache;
    private final ProjectCache projectCache;
    private final AccountCache accountCache;
    private final SchemaFactory<ReviewDb> schemaFactory;
    private final AllProjectsNameProvider allProjectsNameProvider;

    @Inject
    InternalGroupRestorer(GroupCache groupCache, ProjectCache projectCache
            , AccountCache accountCache
            , SchemaFactory<ReviewDb> schemaFactory, AllProjectsNameProvider allProjectsNameProvider) {
        this.groupCache = groupCache;
        this.projectCache = projectCache;
        this.accountCache = accountCache;
        this.schemaFactory = schemaFactory;
        this.allProjectsNameProvider = allProjectsNameProvider;
    }

    void restoreAllProjects() {
        restore(allProjectsNameProvider.get());
    }

    void restore(RefUpdatedEvent event) {
        if (!"refs/meta/config".equals(event.refUpdate.get().refName)) {
            return;
        }
        // all event refs are contained in the same project
        restore(Project.NameKey.parse(event.refUpdate.get().project));
    }

    private void restore(Project.NameKey project) {
        // The config comes from the project cache, so it reflects what the cache currently holds
        // for the project.
        ProjectState projectState = projectCache.get(project);
        ProjectConfig config = projectState.getConfig();
        for (AccountGroup.UUID uuid : config.getAllGroupUUIDs()) {
            insertOrUpdateInternalGroup(config, uuid);
        }
    }

    private void insertOrUpdateInternalGroup(ProjectConfig config, AccountGroup.UUID uuid) {
        GroupReference group = config.getGroup(uuid);
        // Only internal UUIDs are written to the database; any other UUID returns before a session
        // is opened.
        if (!AccountGroup.isInternalGroup(uuid)) {
            // external group is not read from the database
            return;
        }
        // if group is not in the database create for server to read.
        try (ReviewDb db = schemaFactory.open()) {
            AccountGroup.NameKey groupName = new AccountGroup.NameKey(group.getName());
            // Matching is by name, not UUID. A group found under this name with a different UUID
            // takes the update branch below.
            AccountGroup existing = groupCache.get(groupName);
            AccountGroupAccess groups = db.accountGroups();
            if (existing == null) {
                // A fresh id comes from the database sequence, and upsert stores the group with
                // the config's UUID.
                AccountGroup.Id groupId = new AccountGroup.Id(db.nextAccountGroupId());

                AccountGroup newGroup = new AccountGroup(groupName, groupId, uuid);
                groups.upsert(Collections.singleton(newGroup));
            } else if (uuid.equals(existing.getGroupUUID())) {
                return;
            } else {
                // only the administrators and non-interactive users groups get their uuids updated
                if (ADMINS.equals(group.getName())) {
                    existing.setGroupUUID(uuid);
                    // Administrators is its own owner, so the owner UUID follows its new UUID.
                    existing.setOwnerGroupUUID(uuid);
                    groups.update(Collections.singleton(existing));
                    invalidateCaches(existing);
                } else if (NON_INTERACTIVE_USERS.equals(group.getName())) {
                    AccountGroup admins = groupCache.get(new AccountGroup.NameKey(ADMINS));
                    existing.setGroupUUID(uuid);
                    // Non-Interactive Users is owned by Administrators, so its owner becomes
                    // whatever UUID the group cache holds for Administrators at this moment.
                    existing.setOwnerGroupUUID(admins.getGroupUUID());
                    groups.update(Collections.singleton(existing));
                    invalidateCaches(existing);
                }
            }
        } catch (OrmException ex) {
            // A database failure is logged and skips only this group; restore continues with the
            // next UUID.
            LOG.error(String.format("Cannot create or update group %s:%s", uuid, group.getName()), ex);
        }

    }

    private void invalidateCaches(AccountGroup existing) {
        // Looked up before eviction so that its account id can be evicted too.
        AccountState replicationAccount = accountCache.getByUsername("gerrit");
        try {
            // Evicting the group makes later cache reads load the updated UUID from the database.
            groupCache.evict(existing);
            // On a fresh replica the groups are restored before the "gerrit" account exists.
            if (replicationAccount != null) {
                accountCache.evict(replicationAccount.getAccount().getId());
            }
        } catch (IOException e) {
            LOG.error("Exception occured while evicting {} account from account cache. Will continue internal group restoration process"
                    , replicationAccount.getUserName(), e);
        }
        // Runs even when the account lookup found nothing or the eviction by id threw.
        accountCache.evictByUsername("gerrit");
    }
}
