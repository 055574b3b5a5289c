/*
 * Looks up a Gerrit account group by name in the group cache and creates it when it is absent.
 * Creation goes through the IntegrationUserPerformCreateGroup worker, built per group name by its
 * factory, and any creation exception is logged rather than thrown. Callers therefore receive only
 * an Optional, which is absent when creation fails or the cache still has no entry afterwards.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.workers.IntegrationUserPerformCreateGroup;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.api.groups.GroupInput;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.UnprocessableEntityException;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupCache;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InternalGerritGroupProvider {
    private static final Logger LOG = LoggerFactory.getLogger(
            InternalGerritGroupProvider.class);
    private final GroupCache groupCache;
    private final IntegrationUserPerformCreateGroup.Factory createGroupFactory;

    @Inject
    InternalGerritGroupProvider(
            GroupCache groupCache,
            IntegrationUserPerformCreateGroup.Factory createGroupFactory) {
        this.groupCache = groupCache;
        this.createGroupFactory = createGroupFactory;
    }

    public Optional<AccountGroup> get(String name) {
        // With no description given, the group is created with an empty description.
        return getOrCreateGroup(name, "");
    }

    public Optional<AccountGroup> get(String name, String description) {
        return getOrCreateGroup(name, description);
    }

    /**
     * An existing cached group is returned without checking its description. After a successful
     * creation the cache is queried again, and a miss there still yields absent.
     */
    private Optional<AccountGroup> getOrCreateGroup(
            String name, String description) {
        AccountGroup group = groupCache.get(new AccountGroup.NameKey(name));
        if (group != null) {
            return Optional.of(group);
        }

        if (createGroup(name, description)) {
            return Optional.fromNullable(
                    groupCache.get(new AccountGroup.NameKey(name)));
        }

        return Optional.absent();
    }

    private boolean createGroup(String name, String description) {
        GroupInput args = new GroupInput();
        args.description = description;
        // Each group created here is visible to all users.
        args.visibleToAll = true;
        args.name = name;

        try {
            // Creation counts as successful only when the worker returns a non-null result; the
            // first argument passed to it is null.
            return createGroupFactory.create(name).apply(null, args) != null;
        } catch (OrmException | BadRequestException |
                UnprocessableEntityException | ResourceConflictException |
                IOException | AuthException e) {
            // Every listed exception is logged and reported as false, so no creation error reaches
            // the caller.
            logExceptionDuringGroupCreation(e);
            return false;
        }
    }

    private void logExceptionDuringGroupCreation(Exception e) {
        LOG.error("Exception was throw during group creation", e);
    }
}
