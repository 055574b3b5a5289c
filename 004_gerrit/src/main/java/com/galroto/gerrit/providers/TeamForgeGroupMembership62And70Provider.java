/*
 * Builds the set of Gerrit group UUIDs a user belongs to by joining their role and group UUIDs
 * with their site-admin and site-wide groups. When syncProjectHierarchy is set, the role groups
 * are first widened with each group's project-admin groups from AccountGroupToProjectAdminCache
 * and with the dashboard groups derived from them. If the role provider returns absent, the result
 * is an empty set and the site-admin and site-wide lookups are skipped. Collecting into a HashSet
 * removes groups that several sources report.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.AccountGroupToProjectAdminCache;
import com.galroto.gerrit.converters.UsernameToSiteAdminConverter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class TeamForgeGroupMembership62And70Provider implements TeamForgeGroupMembershipProvider {
    /**
     * Injected flag that decides whether project-admin and dashboard groups are added to the
     * user's role groups.
     */
    private final boolean syncProjectHierarchy;
    private final UserGroupsRolesProvider userGroupRoles;
    private final UsernameToSiteAdminConverter usernameToSiteAdmin;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    private final UserSiteWideAccountGroupsProvider userSiteWideGroupsProvider;

    @Inject
    TeamForgeGroupMembership62And70Provider(
            UserGroupsRolesProvider userGroupRoles,
            UsernameToSiteAdminConverter usernameToSiteAdmin,
            AccountGroupToProjectAdminCache projAdminRoleCache,
            DashboardsGroupRoleProvider dashboardGroupRoleProvider,
            UserSiteWideAccountGroupsProvider userSiteWideGroupsCache,
            @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy) {
        this.userGroupRoles = userGroupRoles;
        this.projAdminRoleCache = projAdminRoleCache;
        this.usernameToSiteAdmin = usernameToSiteAdmin;
        this.userSiteWideGroupsProvider = userSiteWideGroupsCache;
        this.dashboardGroupRoleProvider = dashboardGroupRoleProvider;
        this.syncProjectHierarchy = syncProjectHierarchy;
    }

    @Override
    public Set<AccountGroup.UUID> get(String username) {
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt;
        if (syncProjectHierarchy) {
            userGroupsOpt = getWithProjectHierarchy(username);
        } else {
            userGroupsOpt = userGroupRoles.get(username);
        }
        // An absent role lookup empties the whole result, including site-admin and site-wide
        // groups, which are never fetched in that case.
        if (!userGroupsOpt.isPresent()) {
            return Collections.emptySet();
        }

        Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdmin.get(username);
        Iterable<AccountGroup.UUID> siteWideRoles = userSiteWideGroupsProvider.get(username);

        // A group reported by more than one source appears once in the returned set.
        return Sets.newHashSet(Iterables.concat(userGroupsOpt.get(), siteAdmin, siteWideRoles));
    }

    private Optional<Iterable<AccountGroup.UUID>> getWithProjectHierarchy(String username) {
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
        if (!userGroupsOpt.isPresent()) {
            return Optional.absent();
        }

        Set<AccountGroup.UUID> adminRoles = new HashSet<>();
        Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();

        for (AccountGroup.UUID group : userGroups) {
            // Admin groups from all role groups go into one set; for example, groups G1 and G2
            // that both map to admin group A contribute a single A.
            Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
            adminRoles.addAll(admins);
        }

        Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
        // The concatenation is a lazy view; duplicates across its parts are removed only when get
        // copies it into a set.
        return Optional.of(Iterables.concat(userGroups, adminRoles, dashboards));
    }
}
