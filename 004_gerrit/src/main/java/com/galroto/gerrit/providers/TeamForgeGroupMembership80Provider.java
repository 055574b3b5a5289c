/*
 * Builds the user's Gerrit group set, choosing between two strategies. Non-restricted groups and
 * direct project memberships are fetched first. When both syncProjectHierarchy and
 * supportSiteWideRoles are set, groups come from TeamForge80UserGroupsRolesProvider and are
 * widened with site-admin, project-admin and dashboard groups. Otherwise the work is delegated to
 * TeamForgeGroupMembership62And70Provider, and the two groups fetched first are added to its
 * result. The two branches treat a failed role lookup differently, as noted below.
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

class TeamForgeGroupMembership80Provider implements TeamForgeGroupMembershipProvider {
    private final TeamForge80UserGroupsRolesProvider userGroupRoles;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    /**
     * Fallback strategy used whenever either flag is off.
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
        // Fetched before the branch, so both strategies make these two calls even when the result
        // turns out empty.
        Set<AccountGroup.UUID> nonRestricted = usernameToNonRestrictedConverter.get(username);
        Iterable<AccountGroup.UUID> directMemberships = directMembershipProvider.get(username);

        // Both flags must be true; for example, syncProjectHierarchy on with supportSiteWideRoles
        // off takes the delegating branch.
        if (syncProjectHierarchy && supportSiteWideRoles) {
            Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
            if (!userGroupsOpt.isPresent()) {
                // Returning here drops the non-restricted and direct memberships already fetched,
                // so a failed role lookup leaves the user with no groups at all.
                return Collections.emptySet();
            }

            Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdminConverter.get(username);
            Set<AccountGroup.UUID> userProperies = Sets.newHashSet(Iterables.concat(siteAdmin, nonRestricted));

            Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
            Set<AccountGroup.UUID> adminRoles = new HashSet<>();
            // Same per-group admin expansion as the hierarchy path of
            // TeamForgeGroupMembership62And70Provider.
            for (AccountGroup.UUID group : userGroups) {
                Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
                adminRoles.addAll(admins);
            }

            Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
            // Copying into a HashSet removes groups reported by more than one of the five sources.
            return Sets.newHashSet(Iterables.concat(userProperies, userGroups, adminRoles, dashboards, directMemberships));
        } else {
            // The delegate returns an empty set when its own role lookup fails, yet the user still
            // keeps the non-restricted and direct groups in this branch.
            return Sets.newHashSet(Iterables.concat(oldVersionProvider.get(username), nonRestricted, directMemberships));
        }
    }
}
