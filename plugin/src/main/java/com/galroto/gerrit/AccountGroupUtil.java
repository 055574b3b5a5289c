/*
 * Builds Gerrit group UUIDs for TeamForge user groups, roles, teams and virtual groups by putting
 * TEAMFORGE_DOMAIN_PREFIX in front of an id, and recognizes them again with anchored regular
 * expressions. It also extracts ids from them and formats the display names used for these groups.
 * Most checks and extractors go through matches and group, so a null UUID gives false or absent
 * instead of an exception; getTeamForgeRoleUUID and the UUID overload of
 * formatSiteWideVirtualRoleName are the exceptions. Raw role names, which lack the prefix, have
 * their own patterns and String overloads.
 */
package com.galroto.gerrit;

import static com.galroto.gerrit.Constants.TEAMFORGE_DIRECT_PROJECT_MEMBER_INFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_DOMAIN_PREFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_NON_RESTRICTED_USER_SUFFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_PROJECT_ADMIN_INFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_PROJECT_MEMBER_INFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_REPLICATION_SUFFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_SITE_ADMINS_SUFFIX;
import static com.galroto.gerrit.Constants.TEAMFORGE_SITE_WIDE_INFIX;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.converters.DefaultAccessPermissionsRoleData;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.objects.AccessLevel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds, recognizes and names the UUIDs of TeamForge groups. Every UUID starts with
 * "teamforge:":
 * <ul>
 * <li>user group: teamforge:group7</li>
 * <li>project role: teamforge:proj12:role3 (project id empty for a role of no project)</li>
 * <li>project admins, members, direct members: teamforge:proj12:proj_admin, ...:proj_member,
 * ...:direct_proj_member</li>
 * <li>team: teamforge:proj12:team5</li>
 * <li>site-wide role: teamforge:site_wide:role3; site-wide virtual role:
 * teamforge:site_wide:project_admin or teamforge:site_wide:commit:public</li>
 * <li>teamforge:site_admins, teamforge:replication, teamforge:non-restricted_users</li>
 * </ul>
 * The raw role names TeamForge lists for a user are these UUIDs without the "teamforge:" prefix.
 */
public final class AccountGroupUtil {

    /**
     * This constant already carries the domain prefix, so the site-wide builders use it directly
     * instead of going through uuid(). The patterns below hard-code teamforge: and
     * teamforge:site_wide:, so the constants must produce exactly that text for a built UUID to be
     * recognized again.
     */
    private static final String SITE_WIDE = TEAMFORGE_DOMAIN_PREFIX + TEAMFORGE_SITE_WIDE_INFIX + ":";
    private static final Pattern USER_GROUP = Pattern.compile("teamforge:(group\\d+)");
    /**
     * The project part is optional. teamforge:proj12:role3 gives the groups proj12 and role3,
     * while teamforge::role3, which newUUID builds for a role without a project, gives null and
     * role3.
     */
    private static final Pattern PROJECT_ROLE = Pattern.compile("teamforge:(proj\\d+)?:(role\\d+)");
    /**
     * The raw form has no prefix, for example proj12:role3 or :role3, and no part is captured.
     * site_wide:role3 does not match, because only a proj id or nothing may stand before the
     * colon.
     */
    private static final Pattern RAW_PROJECT_ROLE = Pattern.compile("(proj\\d+)?:role\\d+");
    private static final Pattern PROJECT_ADMIN = projectGroup(TEAMFORGE_PROJECT_ADMIN_INFIX);
    private static final Pattern PROJECT_MEMBER = projectGroup(TEAMFORGE_PROJECT_MEMBER_INFIX);
    private static final Pattern DIRECT_PROJECT_MEMBER = projectGroup(TEAMFORGE_DIRECT_PROJECT_MEMBER_INFIX);
    private static final Pattern TEAM = Pattern.compile("teamforge:proj\\d+:(team\\d+)");
    private static final Pattern SITE_WIDE_ROLE = Pattern.compile("teamforge:site_wide:(role\\d+)");
    private static final Pattern RAW_SITE_WIDE_ROLE = Pattern.compile("site_wide:(role\\d+)");
    /**
     * Group 1 is the permission and allows only lower-case letters and underscores. Group 2 is the
     * optional level after a second colon, so teamforge:site_wide:commit:public gives commit and
     * public. Because digits are not allowed in group 1, teamforge:site_wide:role3 does not match.
     */
    private static final Pattern SITE_WIDE_VIRTUAL_ROLE =
            Pattern.compile("teamforge:site_wide:([a-z_]+)(?::([a-z]+))?");

    /**
     * Both functions put the prefix in front of the raw name as it stands, so proj12:role3 becomes
     * teamforge:proj12:role3. They do no checking.
     */
    public static final Function<String, AccountGroup.UUID> ROLE_NAME_TO_ACCOUNT_GROUP_UUID =
            name -> uuid(name);

    public static final Function<String, AccountGroup.UUID> USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID =
            name -> uuid(name);

    /**
     * Takes the UUID from the role's id and the name from its title, so a role titled Dev is named
     * TF: Site-wide Dev.
     */
    public static final Function<RoleSoapRow, GroupReference> TO_SITE_WIDE_GROUP_REFERENCE =
            role -> new GroupReference(newSiteWideRole(role), formatSiteWideRoleName(role.getTitle()));

    public static class TeamForgeUserGroupUUID {
        private final String userGroupId;

        TeamForgeUserGroupUUID(String userGroupId) {
            this.userGroupId = userGroupId;
        }

        public String getUserGroupId() {
            return userGroupId;
        }
    }

    /**
     * Holds the two parts of a project role UUID. Both parts are null when the UUID did not match,
     * and only the project id is null for a role without a project.
     */
    public static class TeamForgeRoleUUID {
        private final String projectId;
        private final String roleId;

        TeamForgeRoleUUID(String projectId, String roleId) {
            this.projectId = projectId;
            this.roleId = roleId;
        }

        public String getProjectId() {
            return projectId;
        }

        public String getRoleId() {
            return roleId;
        }
    }

    /**
     * This is only a prefix test, so it is true for every kind of TeamForge UUID, including ones
     * that no pattern here matches.
     */
    public static boolean isTeamForgeUUID(AccountGroup.UUID uuid) {
        return uuid != null && uuid.get().startsWith(TEAMFORGE_DOMAIN_PREFIX);
    }

    public static boolean isProjectRole(AccountGroup.UUID uuid) {
        return matches(PROJECT_ROLE, uuid);
    }

    /**
     * For the raw role names TeamForge lists for a user.
     */
    public static boolean isProjectRole(String rawName) {
        return rawName != null && RAW_PROJECT_ROLE.matcher(rawName).matches();
    }

    public static boolean isUserGroup(AccountGroup.UUID uuid) {
        return matches(USER_GROUP, uuid);
    }

    public static boolean isProjectAdminRole(AccountGroup.UUID uuid) {
        return matches(PROJECT_ADMIN, uuid);
    }

    public static boolean isProjectMemberRole(AccountGroup.UUID uuid) {
        return matches(PROJECT_MEMBER, uuid);
    }

    public static boolean isDirectProjectMemberRole(AccountGroup.UUID uuid) {
        return matches(DIRECT_PROJECT_MEMBER, uuid);
    }

    public static boolean isSiteAdminRole(AccountGroup.UUID uuid) {
        // Compares with a freshly built UUID, so it relies on AccountGroup.UUID comparing by
        // value; a null argument gives false.
        return newSiteAdminsUUID().equals(uuid);
    }

    public static boolean isReplicationRole(AccountGroup.UUID uuid) {
        return newReplicationUUID().equals(uuid);
    }

    public static boolean isNonRestrictedUserRole(AccountGroup.UUID uuid) {
        return newNonRestrictedUsersUUID().equals(uuid);
    }

    public static boolean isSiteWideRole(AccountGroup.UUID uuid) {
        return matches(SITE_WIDE_ROLE, uuid);
    }

    public static boolean isSiteWideVirtualRole(AccountGroup.UUID uuid) {
        return !isSiteWideRole(uuid) && matches(SITE_WIDE_VIRTUAL_ROLE, uuid);
    }

    public static boolean isRawSiteWideRole(String rawName) {
        return rawName != null && RAW_SITE_WIDE_ROLE.matcher(rawName).matches();
    }

    public static boolean isTeam(AccountGroup.UUID uuid) {
        return matches(TEAM, uuid);
    }

    public static boolean isDefaultAccessPermissionsProjectRole(String roleTitle) {
        // Makes an exact, case-sensitive comparison against the titles for indexes 1 through 4 and
        // stops at the first one that is equal.
        for (int i = 1; i <= 4; i++) {
            if (DefaultAccessPermissionsRoleData.getDefaultAccessRoleTitle(i).equals(roleTitle)) {
                return true;
            }
        }
        return false;
    }

    public static TeamForgeUserGroupUUID getTeamForgeUserGroupUUID(AccountGroup.UUID uuid) {
        // Never returns null. A UUID that is null or is not a user group gives a holder whose id
        // is null.
        return new TeamForgeUserGroupUUID(group(USER_GROUP, uuid, 1).orNull());
    }

    public static TeamForgeRoleUUID getTeamForgeRoleUUID(AccountGroup.UUID uuid) {
        // Unlike the other helpers, this calls uuid.get() without checking, so a null UUID throws
        // NullPointerException.
        Matcher m = PROJECT_ROLE.matcher(uuid.get());
        if (!m.matches()) {
            return new TeamForgeRoleUUID(null, null);
        }
        return new TeamForgeRoleUUID(m.group(1), m.group(2));
    }

    public static Optional<String> getProjIdFromProjAdminRole(AccountGroup.UUID uuid) {
        return group(PROJECT_ADMIN, uuid, 1);
    }

    public static Optional<String> getProjIdFromProjectMemberRole(AccountGroup.UUID uuid) {
        return group(PROJECT_MEMBER, uuid, 1);
    }

    public static Optional<String> getProjIdFromDirectProjectMemberRole(AccountGroup.UUID uuid) {
        return group(DIRECT_PROJECT_MEMBER, uuid, 1);
    }

    public static Optional<String> getRoleIdFromSiteWideRole(AccountGroup.UUID uuid) {
        return group(SITE_WIDE_ROLE, uuid, 1);
    }

    public static Optional<String> getTeamIdFromTeam(AccountGroup.UUID uuid) {
        return group(TEAM, uuid, 1);
    }

    /**
     * The access level part of a site-wide virtual role, e.g. "public"; absent for project_admin.
     */
    public static Optional<String> getAccessLevelFromVirtualSiteWideRole(AccountGroup.UUID uuid) {
        // For teamforge:site_wide:project_admin, group 2 takes no part in the match, so the result
        // is absent, the same as for a UUID that is not a virtual role.
        if (uuid == null || !isSiteWideVirtualRole(uuid)) {
            return Optional.absent();
        }
        return group(SITE_WIDE_VIRTUAL_ROLE, uuid, 2);
    }

    public static Optional<String> extractRoleIdFromRaw(String rawName) {
        // nullToEmpty lets a null name fall through to absent; site_wide:role3 gives role3.
        Matcher m = RAW_SITE_WIDE_ROLE.matcher(Strings.nullToEmpty(rawName));
        return m.matches() ? Optional.of(m.group(1)) : Optional.<String>absent();
    }

    public static AccountGroup.UUID newUUID(TeamForgeRoleData role) {
        // With a null project id and the id role3, this gives teamforge::role3, which PROJECT_ROLE
        // still matches with a null project part.
        return uuid(Strings.nullToEmpty(role.getCreatedInProjectId()) + ":" + role.getId());
    }

    public static AccountGroup.UUID newUUID(UserGroupSoapRow userGroup) {
        return uuid(userGroup.getId());
    }

    public static AccountGroup.UUID newProjectAdminUUID(String projId) {
        return uuid(projId + ":" + TEAMFORGE_PROJECT_ADMIN_INFIX);
    }

    public static AccountGroup.UUID newProjectMemberUUID(String projId) {
        return uuid(projId + ":" + TEAMFORGE_PROJECT_MEMBER_INFIX);
    }

    public static AccountGroup.UUID newDirectProjectMemberUUID(String projId) {
        return uuid(projId + ":" + TEAMFORGE_DIRECT_PROJECT_MEMBER_INFIX);
    }

    public static AccountGroup.UUID newTeamUUID(String projId, String teamId) {
        return uuid(projId + ":" + teamId);
    }

    public static AccountGroup.UUID newSiteAdminsUUID() {
        return uuid(TEAMFORGE_SITE_ADMINS_SUFFIX);
    }

    public static AccountGroup.UUID newReplicationUUID() {
        return uuid(TEAMFORGE_REPLICATION_SUFFIX);
    }

    public static AccountGroup.UUID newNonRestrictedUsersUUID() {
        return uuid(String.valueOf(TEAMFORGE_NON_RESTRICTED_USER_SUFFIX));
    }

    public static AccountGroup.UUID newSiteWideRole(RoleSoapRow role) {
        return new AccountGroup.UUID(SITE_WIDE + role.getId());
    }

    public static AccountGroup.UUID newSiteWideVirtualRoleUUID(String permission) {
        return new AccountGroup.UUID(SITE_WIDE + permission);
    }

    public static AccountGroup.UUID newSiteWideVirtualRoleUUID(String permission, AccessLevel level) {
        // The level is lower-cased to fit the [a-z]+ group of SITE_WIDE_VIRTUAL_ROLE; commit with
        // a level named PUBLIC ends in site_wide:commit:public.
        return new AccountGroup.UUID(SITE_WIDE + permission + ":" + level.name().toLowerCase());
    }

    public static String formatGroupName(String userGroupFullName) {
        return "TF: " + userGroupFullName;
    }

    public static String formatRoleName(String projectName, String roleTitle) {
        return String.format("TF: %s - %s", projectName, roleTitle);
    }

    public static String formatTeamName(String teamTitle, String teamId) {
        return String.format("TF Team: %s (%s)", teamTitle, teamId);
    }

    public static String formatProjectAdminGroupName(String projId, Optional<String> projPath) {
        // The project path wins, and the id is used only when the path is absent, so proj12 with
        // no path gives TF: proj12 Project Admins. The two methods below follow the same rule.
        return String.format("TF: %s Project Admins", projPath.or(projId));
    }

    public static String formatProjectMemberGroupName(String projId, Optional<String> projPath) {
        return String.format("TF: %s Project Members", projPath.or(projId));
    }

    public static String formatDirectProjectMemberGroupName(String projId, Optional<String> projPath) {
        return String.format("TF: %s Direct Project Members", projPath.or(projId));
    }

    public static String formatSiteAdminGroupName() {
        return "TF: Site Admins";
    }

    public static String formatReplicationGroupName() {
        return "TF: Replication";
    }

    public static String formatNonRestrictedUsersVirtualRoleName() {
        return "TF: Non-restricted Users";
    }

    public static String formatSiteWideRoleName(String roleTitle) {
        return "TF: Site-wide " + roleTitle;
    }

    public static String formatSiteWideVirtualRoleName(String permission) {
        return String.format("TF: Site-wide %s", permission);
    }

    public static String formatSiteWideVirtualRoleName(String permission, AccessLevel level) {
        return String.format("TF: Site-wide %s (%s projects)", permission, level.name().toLowerCase());
    }

    public static String formatSiteWideVirtualRoleName(AccountGroup.UUID uuid) {
        // Reverses the UUID builders for names: teamforge:site_wide:commit:public gives TF:
        // Site-wide commit (public projects), and teamforge:site_wide:project_admin gives TF:
        // Site-wide project_admin. A UUID that does not match is returned as its raw string. The
        // level is upper-cased again for AccessLevel.valueOf, which throws
        // IllegalArgumentException for a name that is not a constant.
        Matcher m = SITE_WIDE_VIRTUAL_ROLE.matcher(uuid.get());
        if (!m.matches()) {
            return uuid.get();
        }
        return m.group(2) == null
                ? formatSiteWideVirtualRoleName(m.group(1))
                : formatSiteWideVirtualRoleName(m.group(1), AccessLevel.valueOf(m.group(2).toUpperCase()));
    }

    private static AccountGroup.UUID uuid(String suffix) {
        return new AccountGroup.UUID(TEAMFORGE_DOMAIN_PREFIX + suffix);
    }

    private static Pattern projectGroup(String infix) {
        return Pattern.compile("teamforge:(proj\\d+):" + infix);
    }

    /**
     * matches() requires the whole string to fit the pattern, so any extra text before or after a
     * UUID form makes the check fail.
     */
    private static boolean matches(Pattern pattern, AccountGroup.UUID uuid) {
        return uuid != null && pattern.matcher(uuid.get()).matches();
    }

    private static Optional<String> group(Pattern pattern, AccountGroup.UUID uuid, int group) {
        if (uuid == null) {
            return Optional.absent();
        }
        Matcher m = pattern.matcher(uuid.get());
        // fromNullable covers optional groups that took no part in the match, such as the project
        // part of a role without a project.
        return m.matches() ? Optional.fromNullable(m.group(group)) : Optional.<String>absent();
    }

    private AccountGroupUtil() {
    }
}
