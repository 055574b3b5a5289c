/*
 * Computes group membership for TeamForge 8.0 users. Non-restricted and direct project memberships
 * are fetched on every call. When both project-hierarchy sync and site-wide role support are
 * enabled, the 8.0 role provider supplies the base groups, which are expanded with project-admin,
 * dashboard and site-admin groups. Otherwise the 6.2/7.0 provider computes the base set.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.AccountGroupToProjectAdminCache;
import com.galroto.gerrit.converters.UsernameToNonRestrictedConverter;
import com.galroto.gerrit.converters.UsernameToSiteAdminConverter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides groups membership for TeamForge 8.0
 */
class TeamForgeGroupMembership80Provider implements TeamForgeGroupMembershipProvider {

    private final TeamForge80UserGroupsRolesProvider userGroupRoles;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    /**
     * Fallback used whenever either flag is off; its own hierarchy flag still decides how it
     * expands roles.
     */
    private final TeamForgeGroupMembership62And70Provider oldVersionProvider;
    private final UsernameToSiteAdminConverter usernameToSiteAdminConverter;
    private final UsernameToNonRestrictedConverter usernameToNonRestrictedConverter;
    private final TeamForgeDirectProjectMembershipProvider directMembershipProvider;
    private final boolean syncProjectHierarchy;
    private final boolean supportSiteWideRoles;

    @Inject
    TeamForgeGroupMembership80Provider(TeamForge80UserGroupsRolesProvider userGroupsRolesProvider,
                                       AccountGroupToProjectAdminCache projAdminRoleCache,
                                       DashboardsGroupRoleProvider dashboardGroupRoleProvider,
                                       TeamForgeGroupMembership62And70Provider oldVersionProvider,
                                       UsernameToSiteAdminConverter usernameToSiteAdminConverter,
                                       UsernameToNonRestrictedConverter usernameToNonRestrictedConverter,
                                       TeamForgeDirectProjectMembershipProvider directMembershipProvider,
                                       @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy,
                                       @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
        this.userGroupRoles = userGroupsRolesProvider;
        this.projAdminRoleCache = projAdminRoleCache;
        this.dashboardGroupRoleProvider = dashboardGroupRoleProvider;
        this.oldVersionProvider = oldVersionProvider;
        this.usernameToSiteAdminConverter = usernameToSiteAdminConverter;
        this.usernameToNonRestrictedConverter = usernameToNonRestrictedConverter;
        this.directMembershipProvider = directMembershipProvider;
        this.syncProjectHierarchy = syncProjectHierarchy;
        this.supportSiteWideRoles = supportSiteWideRoles;
    }

    @Override
    public Set<AccountGroup.UUID> get(String username) {
        // Both lookups run before the branch, so they run even for a user who ends up with an
        // empty result.
        final Set<AccountGroup.UUID> nonRestricted = usernameToNonRestrictedConverter.get(username);
        final Iterable<AccountGroup.UUID> directMemberships = directMembershipProvider.get(username);
        if (syncProjectHierarchy && supportSiteWideRoles) {
            Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
            // In this branch a user who cannot be consulted gets nothing, not even the
            // non-restricted and direct memberships already fetched.
            if (!userGroupsOpt.isPresent()) {
                // user is not consultable
                return Collections.emptySet();
            }

            Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdminConverter.get(username);
            Set<AccountGroup.UUID> userProperies = Sets.newHashSet(Iterables.concat(siteAdmin, nonRestricted));

            Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
            Set<AccountGroup.UUID> adminRoles = new HashSet<>();
            // Same expansion as the 6.2/7.0 hierarchy path: each role group adds the project-admin
            // groups cached for it, and the set removes overlaps between groups.
            for (AccountGroup.UUID group : userGroups) {
                Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
                adminRoles.addAll(admins);
            }
            Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
            return Sets.newHashSet(Iterables.
                    concat(userProperies, userGroups, adminRoles, dashboards, directMemberships));
        }

        // The old provider returns an empty set for a user who cannot be consulted, yet the
        // non-restricted and direct memberships are still added here, so the two branches treat
        // such users differently; duplicates collapse in the HashSet.
        return Sets.newHashSet(Iterables.concat(oldVersionProvider.get(username), nonRestricted, directMemberships));
    }

}
