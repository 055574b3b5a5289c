/*
 * Obtains a named internal group and normalizes it before handing it out: after the group provider
 * returns it, one review database connection is opened and the group passes through an owner
 * change, a visibility change and two erasers in a fixed chain. Each step receives the group the
 * previous step returned. Absence at any stage, or an OrmException while the database is in use,
 * ends the chain with an absent result. The class keeps no state beyond its injected
 * collaborators.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.InternalGerritGroupProvider;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gwtorm.server.SchemaFactory;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ParentProjectGerritGroupProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ParentProjectGerritGroupProvider.class);

    private final SchemaFactory<ReviewDb> database;

    private final InternalGerritGroupProvider groupProvider;
    private final InternalGerritGroupOwnerModifier groupOwnerModifier;
    private final InternalGerritGroupAllRegisteredUsersVisibilityModifier groupVisibilityModifier;
    private final InternalGerritGroupAllMembersEraser groupMembersEraser;
    private final InternalGerritGroupIncludedGroupsEraser groupIncludedGroupsEraser;

    @Inject
    ParentProjectGerritGroupProvider(
        SchemaFactory<ReviewDb> database,
        InternalGerritGroupProvider groupProvider,
        InternalGerritGroupOwnerModifier groupOwnerModifier,
        InternalGerritGroupAllRegisteredUsersVisibilityModifier groupVisibilityModifier,
        InternalGerritGroupAllMembersEraser groupMembersEraser,
        InternalGerritGroupIncludedGroupsEraser groupIncludedGroupsEraser)
    {
        this.database = database;

        this.groupProvider = groupProvider;
        this.groupOwnerModifier = groupOwnerModifier;
        this.groupVisibilityModifier = groupVisibilityModifier;
        this.groupMembersEraser = groupMembersEraser;
        this.groupIncludedGroupsEraser = groupIncludedGroupsEraser;
    }

    /**
     * Delegates with an empty description, so the same normalization chain runs.
     */
    public Optional<AccountGroup> get(String name) {
        return get(name, "");
    }

    /**
     * Finds the group, then makes it its own owner, visible to all registered users, and strips
     * its members and included groups, in that order. Any step that yields absent makes the whole
     * call return absent.
     */
    public Optional<AccountGroup> get(String name, String description) {
        Optional<AccountGroup> groupOptional = groupProvider.get(name, description);
        if (!groupOptional.isPresent()) {
            // No database connection is opened when the provider finds nothing, and its absent
            // value is returned as is.
            return groupOptional;
        }

        // The single connection is shared by all four steps and is closed by try-with-resources on
        // every early return as well.
        try (ReviewDb db = database.open()) {
            // The group's own UUID is passed as owner, so the group owns itself.
            groupOptional = groupOwnerModifier.setOwner(db, groupOptional.get(), groupOptional.get().getGroupUUID());
            if (!groupOptional.isPresent()) {
                return Optional.absent();
            }

            groupOptional = groupVisibilityModifier.setVisible(db, groupOptional.get(), true/*visible*/);
            if (!groupOptional.isPresent()) {
                return Optional.absent();
            }

            // Each step works on the group returned by the previous one, not the original, so
            // later steps see the earlier changes.
            groupOptional = groupMembersEraser.apply(db, groupOptional.get());
            if (!groupOptional.isPresent()) {
                return Optional.absent();
            }

            groupOptional = groupIncludedGroupsEraser.apply(db, groupOptional.get());
            if (!groupOptional.isPresent()) {
                return Optional.absent();
            }
        } catch (OrmException e) {
            // Database errors are logged here and turned into an absent result instead of being
            // thrown to the caller.
            LOG.error("Cannot open connection to review database.", e);
            return Optional.absent();
        }
        // Reached only when every step returned a group; this is the group left by the
        // included-groups eraser.
        return groupOptional;
    }
}
