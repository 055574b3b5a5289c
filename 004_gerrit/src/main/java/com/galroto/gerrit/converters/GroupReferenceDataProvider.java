/*
 * Builds Gerrit GroupReference values, each a UUID plus a display name, for the groups mapped from
 * external roles, user groups, projects, teams and site-wide roles. Both UUIDs and names come from
 * AccountGroupUtil. The injected project cache supplies the project paths and names that some
 * names need, and the access level that site-wide role lookups need. Two fixed references, site
 * admins and replication, are built once at class load and shared by every caller.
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

@Singleton
public class GroupReferenceDataProvider {
    /**
     * Built once at class load, so every call to getSiteAdminsReference returns this same
     * instance.
     */
    private static final GroupReference SITE_ADMINS_GROUP_REFERENCE = new GroupReference(
            AccountGroupUtil.newSiteAdminsUUID(),
            AccountGroupUtil.formatSiteAdminGroupName());

    private static final GroupReference REPLICATION_GROUP_REFERENCE = new GroupReference(
            AccountGroupUtil.newReplicationUUID(),
            AccountGroupUtil.formatReplicationGroupName());

    /**
     * Queried on every call that needs a project path, name or access level; results are not kept
     * in this class.
     */
    private final TeamForgeProjectCache projectCache;

    public static GroupReference getSiteAdminsReference() {
        return SITE_ADMINS_GROUP_REFERENCE;
    }

    public static GroupReference getReplicationReference() {
        return REPLICATION_GROUP_REFERENCE;
    }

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
     * The name joins the project name from getProjectName with the role title, so a global role
     * gets "Global Role" as its project part.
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
     * The three project references below follow one pattern: the UUID is built from the project id
     * alone, and the name from the id plus the cached project path. The name can therefore change
     * when the path changes, while the UUID stays the same.
     */
    public GroupReference getProjectAdminReference(String tfProjectId) {
        return new GroupReference(
            AccountGroupUtil.newProjectAdminUUID(tfProjectId),
            AccountGroupUtil.formatProjectAdminGroupName(tfProjectId, projectCache.getProjectPath(tfProjectId)));
    }

    public GroupReference getProjectMemberReference(String tfProjectId) {
        return new GroupReference(
            AccountGroupUtil.newProjectMemberUUID(tfProjectId),
            AccountGroupUtil.formatProjectMemberGroupName(tfProjectId, projectCache.getProjectPath(tfProjectId)));
    }

    public GroupReference getDirectProjectMemberReference(String tfProjectId) {
        return new GroupReference(
            AccountGroupUtil.newDirectProjectMemberUUID(tfProjectId),
            AccountGroupUtil.formatDirectProjectMemberGroupName(tfProjectId, projectCache.getProjectPath(tfProjectId)));
    }

    /**
     * The "project_admin" cluster is resolved without consulting the project, so it yields a
     * reference even when the access level is unknown. Any other cluster needs the project's
     * access level from the cache, and an empty payload gives absent. Example: cluster
     * "scm_commit" with a known level goes to the static overload, which turns it into "commit".
     */
    public Optional<GroupReference> getSiteWideRoleReference(
            String projId, String clusterName) {
        if ("project_admin".equals(clusterName)) {
            return Optional.of(getSiteWideProjectAdminRoleReference());
        }

        Response<AccessLevel> response = projectCache.getAccessLevel(projId);
        if (response.payload().isPresent()) {
            AccessLevel level = response.payload().get();
            return Optional.of(getSiteWideRoleReference(
                    level, clusterName));
        }

        return Optional.absent();
    }

    /**
     * Returns a {@link GroupReference} for the {@link TeamData} provided.
     * @param teamData The {@link TeamData} for which a {@link GroupReference} is needed.
     * @return A {@link GroupReference} with the correct team name and UUID
     */
    public GroupReference getTeamReference(TeamData teamData) {

        // The UUID depends on both the project id and the team id, so equal team ids in different
        // projects give distinct groups.
        AccountGroup.UUID teamUUID = AccountGroupUtil.newTeamUUID(teamData.getProjectId(), teamData.getTeamId());
        return new GroupReference(teamUUID, teamData.getTeamName());
    }

    /**
     * Static and not tied to any access level, unlike the overload below; the instance lookup
     * returns this reference for the "project_admin" cluster.
     */
    public static GroupReference getSiteWideProjectAdminRoleReference() {
        AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID(
                "project_admin");
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName(
                "project_admin");
        return new GroupReference(siteWideRoleUUID, name);

    }

    public static GroupReference getSiteWideRoleReference(
            AccessLevel level, String clusterName) {
        // String.replace removes every occurrence of "scm_", not only a leading one; "scm_admin"
        // becomes "admin". The level then enters both the UUID and the name, so each access level
        // maps to a separate group.
        String permissionName = clusterName.replace("scm_", "");
        AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID(
                permissionName, level);
        String name = AccountGroupUtil.formatSiteWideVirtualRoleName(
            permissionName, level);
        return new GroupReference(siteWideRoleUUID, name);
    }

    private String getProjectName(TeamForgeRoleData role) {
        // Global roles belong to no project, so they get a fixed label and skip the cache lookup.
        if ("global".equalsIgnoreCase(role.getRoleType())) {
            return "Global Role";
        }

        Optional<String> projectName = projectCache.getProjectName(role.getCreatedInProjectId());
        // A project id unknown to the cache gives an empty project name instead of failing.
        return projectName.or("");
    }
}
