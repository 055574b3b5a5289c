/*
 * Builds Gerrit GroupReferences (UUID plus display name) for TeamForge roles, user groups, project
 * admin and member groups, teams and site-wide virtual roles. UUIDs and names come from
 * AccountGroupUtil formatters. Project-based names also draw on the project path, project name or
 * access level held in TeamForgeProjectCache. The site-admin and replication references are built
 * once at class load and shared.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Provides UUIDs, names and {@link GroupReference}s related to group
 */
@Singleton
public class GroupReferenceDataProvider {
    /**
     * Created once at class load; the static getters return these same instances every time.
     */
    private static final GroupReference SITE_ADMINS_GROUP_REFERENCE =
            new GroupReference(AccountGroupUtil.newSiteAdminsUUID(), AccountGroupUtil.formatSiteAdminGroupName());
    private static final GroupReference REPLICATION_GROUP_REFERENCE =
            new GroupReference(AccountGroupUtil.newReplicationUUID(), AccountGroupUtil.formatReplicationGroupName());

    public static GroupReference getSiteAdminsReference() {
        return SITE_ADMINS_GROUP_REFERENCE;
    }

    public static GroupReference getReplicationReference() {
        return REPLICATION_GROUP_REFERENCE;
    }

    private final TeamForgeProjectCache projectCache;

    @Inject
    public GroupReferenceDataProvider(TeamForgeProjectCache projectCache) {
        this.projectCache = projectCache;
    }

    public AccountGroup.UUID getUUID(TeamForgeRoleData role) {
        return AccountGroupUtil.newUUID(role);
    }

    public AccountGroup.UUID getUUID(UserGroupSoapRow userGroup) {
        return AccountGroupUtil.newUUID(userGroup);
    }

    /**
     * The UUID depends only on the role, but the name also includes the name of the project the
     * role was created in.
     */
    public String getName(TeamForgeRoleData role) {
        String projectName = getProjectName(role);
        return AccountGroupUtil.formatRoleName(projectName, role.getTitle());
    }

    public String getName(UserGroupSoapRow userGroup) {
        return AccountGroupUtil.formatGroupName(userGroup.getFullName());
    }

    public String getName(UserGroupSoapDO userGroup) {
        return AccountGroupUtil.formatGroupName(userGroup.getFullName());
    }

    public GroupReference getReference(TeamForgeRoleData role) {
        return new GroupReference(getUUID(role), getName(role));
    }

    /**
     * The UUID comes from the project ID alone, while the name adds the project path from the
     * cache. The member and direct-member references below follow the same pattern.
     */
    public GroupReference getProjectAdminReference(String tfProjectId) {
        return new GroupReference(AccountGroupUtil.newProjectAdminUUID(tfProjectId),
                AccountGroupUtil.formatProjectAdminGroupName(tfProjectId, projectCache.getProjectPath(tfProjectId)));
    }

    public GroupReference getProjectMemberReference(String tfProjectId) {
        return new GroupReference(AccountGroupUtil.newProjectMemberUUID(tfProjectId),
                AccountGroupUtil.formatProjectMemberGroupName(tfProjectId, projectCache.getProjectPath(tfProjectId)));
    }

    public GroupReference getDirectProjectMemberReference(String tfProjectId) {
        return new GroupReference(AccountGroupUtil.newDirectProjectMemberUUID(tfProjectId),
                AccountGroupUtil.formatDirectProjectMemberGroupName(tfProjectId,
                        projectCache.getProjectPath(tfProjectId)));
    }

    /**
     * The "project_admin" cluster maps to one level-independent role without reading the project's
     * access level. Any other cluster needs the access level, and an empty payload from the cache
     * gives an absent result.
     */
    public Optional<GroupReference> getSiteWideRoleReference(String projId, String clusterName) {
        if ("project_admin".equals(clusterName)) {
            return Optional.of(getSiteWideProjectAdminRoleReference());
        }
        Response<AccessLevel> response = projectCache.getAccessLevel(projId);
        if (response.payload().isPresent()) {
            AccessLevel level = response.payload().get();
            return Optional.of(getSiteWideRoleReference(level, clusterName));
        }
        return Optional.absent();
    }

    /**
     * The UUID combines project ID and team ID, while the name is the team name as given, with no
     * formatting.
     */
    public GroupReference getTeamReference(TeamData teamData) {
        AccountGroup.UUID teamUUID = AccountGroupUtil.newTeamUUID(teamData.getProjectId(), teamData.getTeamId());
        return new GroupReference(teamUUID, teamData.getTeamName());
    }

    /**
     * Returns {@link GroupReference} for the site-wide project admin virtual role
     *
     * @return {@link GroupReference} for the site-wide project admin virtual role
     */
    public static GroupReference getSiteWideProjectAdminRoleReference() {
        AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin");
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName("project_admin");
        return new GroupReference(siteWideRoleUUID, name);
    }

    /**
     * Returns {@link GroupReference} of the site-wide virtual role for the permission of given cluster on given
     * {@link AccessLevel}.
     *
     * @param level {@link AccessLevel} of the project
     * @param clusterName operation cluster name, its "scm_" prefix is dropped
     * @return {@link GroupReference} for site-wide role
     */
    public static GroupReference getSiteWideRoleReference(AccessLevel level, String clusterName) {
        // replace drops every occurrence of "scm_", not just the prefix; for example "scm_commit"
        // becomes "commit".
        String permissionName = clusterName.replace("scm_", "");
        AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID(permissionName, level);
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName(permissionName, level);
        return new GroupReference(siteWideRoleUUID, name);
    }

    private String getProjectName(TeamForgeRoleData role) {
        // A role of type "global" in any case gets the fixed project name "Global Role" and skips
        // the cache.
        if ("global".equalsIgnoreCase(role.getRoleType())) {
            return "Global Role";
        }
        Optional<String> projectName = projectCache.getProjectName(role.getCreatedInProjectId());
        // Falls back to an empty project name when the cache has no name for the role's project.
        return projectName.or("");
    }
}
