/*
 * Resolves Gerrit group UUIDs whose string starts with "teamforge" into display descriptions, and
 * reports group membership for users who hold a matching external id. get() tests the UUID against
 * a fixed sequence of kind predicates and hands it to a private helper, which builds a display
 * name from the role, group, project or site-wide role caches and wraps it through basicFactory.
 * membershipsOf() does not consult those caches; it reads a per-user membership cache. Subclasses
 * provide every collaborator through the protected constructor.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.backends.TeamForgeGroupDescription;
import com.galroto.gerrit.backends.TeamForgeRoleName;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.providers.TeamForgeGroupMembership;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupMembership;

import java.util.Collection;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGroupBackend implements GroupBackend {
    /**
     * Null-safe filter for membershipsOf: a null entry counts as no match, otherwise the id's key
     * string must carry the "teamforge" prefix.
     */
    private static final Predicate<ExternalId> HAS_TEAMFORGE_ACCOUNT = new Predicate<ExternalId>() {
        @Override
        public boolean test(@Nullable ExternalId input) {
            return input != null && isTeamForgeAccount(input.key().get());
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(AbstractGroupBackend.class);

    private final TeamForgeGroupMembership membershipCache;
    private final TeamForgeGroupDescription groupDescription;
    private final TeamForgeRoleName roleDescriptionCache;
    private final TeamForgeGroupDescriptionBasic.Factory basicFactory;
    private final TeamForgeProjectCache projCache;
    private final SiteWideRolesCache siteWideRolesCache;

    /**
     * The basicCache argument is stored as roleDescriptionCache, which getDescriptionForRole uses
     * to look up role names by project and role id.
     */
    protected AbstractGroupBackend(TeamForgeGroupDescriptionBasic.Factory basicFactory,
                                  TeamForgeGroupDescription groupDescription,
                                  TeamForgeGroupMembership membershipCache,
                                  TeamForgeRoleName basicCache, SiteWideRolesCache siteWideRolesCache, TeamForgeProjectCache projCache) {
        this.basicFactory = basicFactory;
        this.siteWideRolesCache = siteWideRolesCache;
        this.membershipCache = membershipCache;
        roleDescriptionCache = basicCache;
        this.groupDescription = groupDescription;
        this.projCache = projCache;
    }

    @Override
    public boolean handles(AccountGroup.UUID uuid) {
        // Ownership is decided purely by prefix, so any UUID whose string begins with "teamforge"
        // is claimed here even if no kind check in get() later matches it.
        return isTeamForgeAccount(uuid.get());
    }

    @Override
    @Nullable
    public GroupDescription.Basic get(AccountGroup.UUID uuid) {
        // Returning null for foreign UUIDs lets other group backends answer for them.
        if (!handles(uuid)) {
            return null;
        }
        // The checks run in this order and the first match wins, so reordering them changes which
        // helper resolves a UUID that satisfies more than one predicate.
        if (AccountGroupUtil.isProjectRole(uuid)) {
            return getDescriptionForRole(uuid);
        }
        if (AccountGroupUtil.isUserGroup(uuid)) {
            AccountGroupUtil.TeamForgeUserGroupUUID tfUserGroupUUID = AccountGroupUtil.getTeamForgeUserGroupUUID(uuid);
            return getGroupDescription(uuid, tfUserGroupUUID.getUserGroupId());
        }
        if (AccountGroupUtil.isProjectAdminRole(uuid)) {
            return getProjAdminRoleDescription(uuid);
        }
        if (AccountGroupUtil.isProjectMemberRole(uuid)) {
            return getProjectMemberRoleDescription(uuid);
        }
        if (AccountGroupUtil.isDirectProjectMemberRole(uuid)) {
            return getDirectProjectMemberRoleDescription(uuid);
        }
        if (AccountGroupUtil.isSiteAdminRole(uuid)) {
            // The site admin description is created with a newly built site admin UUID rather than
            // the UUID passed in.
            return getSiteAdminRoleDescription();
        }
        if (AccountGroupUtil.isNonRestrictedUserRole(uuid)) {
            return getNonRestrictedUserRoleDescription(uuid);
        }
        if (AccountGroupUtil.isSiteWideRole(uuid)) {
            return getSiteWideRoleDescription(uuid);
        }
        if (AccountGroupUtil.isSiteWideVirtualRole(uuid)) {
            return getSiteWideVirtualRoleDescription(uuid);
        }
        if (AccountGroupUtil.isReplicationRole(uuid)) {
            // As with site admins, the description carries a newly built replication UUID instead
            // of the caller's.
            return getReplicationRoleDescription();
        }
        // Reached when the prefix matched but no kind predicate did; the caller then receives
        // null.
        LOG.error("Cannot resolve role description {}", uuid.get());
        return null;
    }

    @Override
    public GroupMembership membershipsOf(IdentifiedUser user) {
        Collection<ExternalId> externalIds = user.state().getExternalIds();
        // findAny stops at the first external id with the prefix, so one such id is enough to use
        // the cache.
        boolean present = externalIds.stream().filter(HAS_TEAMFORGE_ACCOUNT).findAny().isPresent();
        if(present){
            // The membership cache is keyed by the user name, not by the external id that
            // qualified the user.
            GroupMembership groupMembership = membershipCache.get(user.getUserName());
            return groupMembership;
        }
        // Users without any prefixed external id belong to no group from this backend.
        return GroupMembership.EMPTY;
    }

    @Override
    public boolean isVisibleToAll(AccountGroup.UUID uuid) {
        // Every UUID is reported visible, whether or not this backend handles it.
        return true;
    }

    /**
     * The role UUID is split into a project id and a role id, and that pair is the key into the
     * role name cache.
     */
    private GroupDescription.Basic getDescriptionForRole(AccountGroup.UUID uuid) {
        AccountGroupUtil.TeamForgeRoleUUID tfRole = AccountGroupUtil.getTeamForgeRoleUUID(uuid);
        String name = roleDescriptionCache.get(tfRole.getProjectId(), tfRole.getRoleId());
        // A missing name is logged and null is returned, so get() yields no description instead of
        // one with a null name.
        if (name == null) {
            LOG.error("Cannot resolve role name for {}", uuid.get());
            return null;
        }

        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getGroupDescription(AccountGroup.UUID uuid, String teamForgeId) {
        // The group name comes from the description cache using the user group id taken from the
        // UUID; the result is passed to the factory without a null check.
        String groupName = groupDescription.get(teamForgeId);
        return basicFactory.create(uuid, groupName);
    }

    private GroupDescription.Basic getProjAdminRoleDescription(AccountGroup.UUID uuid) {
        // An absent project id yields null; otherwise the name is formatted from the id together
        // with the project path read from the project cache.
        Optional<String> projId = AccountGroupUtil.getProjIdFromProjAdminRole(uuid);
        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatProjectAdminGroupName(projId.get(), projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }

        return null;
    }

    private GroupDescription.Basic getSiteAdminRoleDescription() {
        // Fixed display name, independent of the incoming UUID.
        String name = "TF: Site Admins";
        return basicFactory.create(AccountGroupUtil.newSiteAdminsUUID(), name);
    }

    private GroupDescription.Basic getSiteWideVirtualRoleDescription(AccountGroup.UUID uuid) {
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName(uuid);
        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getNonRestrictedUserRoleDescription(AccountGroup.UUID uuid) {
        String name = AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName();
        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getSiteWideRoleDescription(AccountGroup.UUID uuid) {
        // A present role id makes the method return a description on both branches: the cached
        // role title if the response has a payload, otherwise the role id itself.
        Optional<String> roleId = AccountGroupUtil.getRoleIdFromSiteWideRole(uuid);
        if (roleId.isPresent()) {
            Response<RoleSoapRow> roleResp = siteWideRolesCache.get(roleId.get());
            if (roleResp.payload().isPresent()) {
                String name = AccountGroupUtil.formatSiteWideRoleName(roleResp.payload().get().getTitle());
                return basicFactory.create(uuid, name);
            }
            // use id as a name as a backup strategy
            return basicFactory.create(uuid, AccountGroupUtil.formatSiteWideRoleName(roleId.get()));
        }
        // Only a UUID from which no role id can be extracted gives null here.
        return null;
    }

    private GroupDescription.Basic getReplicationRoleDescription() {
        String name = AccountGroupUtil.formatReplicationGroupName();
        return basicFactory.create(AccountGroupUtil.newReplicationUUID(), name);
    }

    private GroupDescription.Basic getProjectMemberRoleDescription(AccountGroup.UUID uuid) {
        // Same pattern as the project admin case, using the project member parser and name
        // formatter.
        Optional<String> projId = AccountGroupUtil.getProjIdFromProjectMemberRole(uuid);
        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatProjectMemberGroupName(projId.get(), projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }

        return null;
    }

    private GroupDescription.Basic getDirectProjectMemberRoleDescription(AccountGroup.UUID uuid) {
        // Same pattern again, for direct project members.
        Optional<String> projId = AccountGroupUtil.getProjIdFromDirectProjectMemberRole(uuid);
        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatDirectProjectMemberGroupName(projId.get(), projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }

        return null;
    }

    private static boolean isTeamForgeAccount(String externalUiid) {
        // The match is case-sensitive: "teamforge-x" matches, "TeamForge-x" does not.
        return externalUiid.startsWith("teamforge");
    }

}
