/*
 * Resolves TeamForge-backed Gerrit group UUIDs into display descriptions and user memberships.
 * handles accepts any UUID whose string starts with "teamforge". get then classifies the UUID
 * through the AccountGroupUtil predicates and builds a description with the basic factory. It
 * takes names from the role-name, group-description, project-path or site-wide-role caches, as the
 * kind requires. membershipsOf passes to the membership cache only for users that hold a TeamForge
 * external ID. Subclasses supply the caches and the factory once, through the constructor, and
 * they are never reassigned.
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
     * Matches external IDs whose key string starts with the TeamForge prefix; a null element
     * yields false instead of reaching the prefix check.
     */
    private static final Predicate<ExternalId> HAS_TEAMFORGE_ACCOUNT =
            new Predicate<ExternalId>() {
                @Override
                public boolean test(@Nullable ExternalId input) {
                    return input != null && isTeamForgeAccount(input.key().get());
                }
            };

    private static final Logger LOG = LoggerFactory.getLogger(AbstractGroupBackend.class);

    private final TeamForgeGroupMembership membershipCache;
    private final TeamForgeGroupDescription groupDescription;
    /**
     * Receives the constructor's basicCache argument; it turns a project id plus role id into a
     * role title, or null when none is found.
     */
    private final TeamForgeRoleName roleDescriptionCache;
    private final TeamForgeGroupDescriptionBasic.Factory basicFactory;
    /**
     * Supplies the project paths that go into project admin, member and direct member group names.
     */
    private final TeamForgeProjectCache projCache;
    private final SiteWideRolesCache siteWideRolesCache;

    protected AbstractGroupBackend(TeamForgeGroupDescriptionBasic.Factory basicFactory,
            TeamForgeGroupDescription groupDescription, TeamForgeGroupMembership membershipCache, TeamForgeRoleName basicCache,
            SiteWideRolesCache siteWideRolesCache, TeamForgeProjectCache projCache) {
        this.basicFactory = basicFactory;
        this.siteWideRolesCache = siteWideRolesCache;
        this.membershipCache = membershipCache;
        this.roleDescriptionCache = basicCache;
        this.groupDescription = groupDescription;
        this.projCache = projCache;
    }

    /**
     * Applies the same prefix test used for external IDs to the group UUID string, so a UUID such
     * as "teamforge..." returns true and any other returns false.
     */
    @Override
    public boolean handles(AccountGroup.UUID uuid) {
        return isTeamForgeAccount(uuid.get());
    }

    /**
     * Returns null for UUIDs this backend does not handle, for TeamForge UUIDs that fit no known
     * kind, and for kinds whose id extraction or name lookup fails. The kind checks run in the
     * order below and the first match decides which builder runs.
     */
    @Override
    @Nullable
    public GroupDescription.Basic get(AccountGroup.UUID uuid) {
        if (!handles(uuid)) {
            return null;
        }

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
            return getReplicationRoleDescription();
        }

        // Reached only when no kind predicate matched; it is logged as an error so that
        // unrecognised UUID formats show up.
        LOG.error("Cannot resolve role description {}", uuid.get());
        return null;
    }

    /**
     * Only checks whether any external ID carries the TeamForge prefix; the membership cache is
     * then queried by Gerrit user name, not by the external ID itself. Users without such an ID
     * get the shared empty membership and cause no cache lookup.
     */
    @Override
    public GroupMembership membershipsOf(IdentifiedUser user) {
        Collection<ExternalId> externalIds = user.state().getExternalIds();
        boolean present = externalIds.stream().filter(HAS_TEAMFORGE_ACCOUNT).findAny().isPresent();

        if (present) {
            return membershipCache.get(user.getUserName());
        } else {
            return GroupMembership.EMPTY;
        }
    }

    /**
     * Every UUID, handled by this backend or not, is reported as visible to all.
     */
    @Override
    public boolean isVisibleToAll(AccountGroup.UUID uuid) {
        return true;
    }

    /**
     * Splits the UUID into a project id and a role id and asks the role-name cache for the title;
     * a null title is logged and gives a null description rather than a group without a name.
     */
    private GroupDescription.Basic getDescriptionForRole(AccountGroup.UUID uuid) {
        AccountGroupUtil.TeamForgeRoleUUID tfRole = AccountGroupUtil.getTeamForgeRoleUUID(uuid);
        String name = roleDescriptionCache.get(tfRole.getProjectId(), tfRole.getRoleId());
        if (name == null) {
            LOG.error("Cannot resolve role name for {}", uuid.get());
            return null;
        }

        return basicFactory.create(uuid, name);
    }

    /**
     * Looks up the name by TeamForge user group id and passes the result to the factory without a
     * null check.
     */
    private GroupDescription.Basic getGroupDescription(AccountGroup.UUID uuid, String teamForgeId) {
        String groupName = groupDescription.get(teamForgeId);
        return basicFactory.create(uuid, groupName);
    }

    /**
     * Takes the project id embedded in the UUID and formats it together with that project's path
     * from the project cache into the display name; when no id can be extracted the result is
     * null.
     */
    private GroupDescription.Basic getProjAdminRoleDescription(AccountGroup.UUID uuid) {
        Optional<String> projId = AccountGroupUtil.getProjIdFromProjAdminRole(uuid);

        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatProjectAdminGroupName(projId.get(),
                    projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);

        } else {
            return null;
        }
    }

    /**
     * Builds the description under a newly created site-admin UUID, not the caller's UUID, with a
     * fixed name.
     */
    private GroupDescription.Basic getSiteAdminRoleDescription() {
        String name = "TF: Site Admins";

        return basicFactory.create(AccountGroupUtil.newSiteAdminsUUID(), name);
    }

    private GroupDescription.Basic getSiteWideVirtualRoleDescription(AccountGroup.UUID uuid) {
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName(uuid);

        return basicFactory.create(uuid, name);
    }

    /**
     * The name formatter takes no arguments, so every non-restricted-user UUID gets the same
     * display name.
     */
    private GroupDescription.Basic getNonRestrictedUserRoleDescription(AccountGroup.UUID uuid) {
        String name = AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName();

        return basicFactory.create(uuid, name);
    }

    /**
     * With a role id in the UUID, the site-wide role cache is asked for the role row. If the
     * response has a payload, its title is formatted into the name; if not, the raw role id is
     * formatted instead, so a failed lookup still yields a description. A UUID with no role id
     * gives null.
     */
    private GroupDescription.Basic getSiteWideRoleDescription(AccountGroup.UUID uuid) {
        Optional<String> roleId = AccountGroupUtil.getRoleIdFromSiteWideRole(uuid);

        if (roleId.isPresent()) {
            Response<RoleSoapRow> roleResp = siteWideRolesCache.get(roleId.get());
            if (roleResp.payload().isPresent()) {
                String name = AccountGroupUtil.formatSiteWideRoleName(roleResp.payload().get().getTitle());
                return basicFactory.create(uuid, name);
            } else {
                return basicFactory.create(uuid, AccountGroupUtil.formatSiteWideRoleName(roleId.get()));
            }
        } else {
            return null;
        }
    }

    /**
     * Like the site-admin case, the UUID comes from newReplicationUUID rather than from the
     * argument.
     */
    private GroupDescription.Basic getReplicationRoleDescription() {
        String name = AccountGroupUtil.formatReplicationGroupName();

        return basicFactory.create(AccountGroupUtil.newReplicationUUID(), name);
    }

    /**
     * Follows the project admin flow, using the member-role id extraction and the member name
     * format.
     */
    private GroupDescription.Basic getProjectMemberRoleDescription(AccountGroup.UUID uuid) {
        Optional<String> projId = AccountGroupUtil.getProjIdFromProjectMemberRole(uuid);

        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatProjectMemberGroupName(projId.get(),
                    projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);

        } else {
            return null;
        }
    }
    
    /**
     * Follows the same flow again, using the direct-member id extraction and name format.
     */
    private GroupDescription.Basic getDirectProjectMemberRoleDescription(AccountGroup.UUID uuid) {
        Optional<String> projId = AccountGroupUtil.getProjIdFromDirectProjectMemberRole(uuid);

        if (projId.isPresent()) {
            String name = AccountGroupUtil.formatDirectProjectMemberGroupName(projId.get(),
                    projCache.getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);

        } else {
            return null;
        }
    }

    /**
     * A case-sensitive prefix check; a null argument would throw NullPointerException, which
     * HAS_TEAMFORGE_ACCOUNT avoids by testing for null first.
     */
    private static boolean isTeamForgeAccount(String externalUiid) {
        return externalUiid.startsWith("teamforge");
    }
}
