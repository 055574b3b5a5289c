/*
 * Builds the set of Gerrit group UUIDs for a TeamForge user. get takes the user's role groups
 * either as they are or, when project hierarchy sync is on, extended with project-admin and
 * dashboard groups. It then adds site-admin and site-wide groups.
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

/**
 * Returns user groups for TeamForge 6.2 and 7.0
 */
class TeamForgeGroupMembership62And70Provider implements TeamForgeGroupMembershipProvider {

    /**
     * Injected flag that makes get choose between the plain role groups and the hierarchy-expanded
     * set.
     */
    private final boolean syncProjectHierarchy;
    private final UserGroupsRolesProvider userGroupRoles;
    private final UsernameToSiteAdminConverter usernameToSiteAdmin;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    private final UserSiteWideAccountGroupsProvider userSiteWideGroupsProvider;

    @Inject
    TeamForgeGroupMembership62And70Provider(UserGroupsRolesProvider userGroupRoles,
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

        // An absent role lookup yields an empty set and skips the site-admin and site-wide lookups
        // entirely.
        if (!userGroupsOpt.isPresent()) {
            // user is not consultable
            return Collections.emptySet();
        }
        Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdmin.get(username);
        Iterable<AccountGroup.UUID> siteWideRoles = userSiteWideGroupsProvider.get(username);
        // The HashSet removes duplicates, so a group returned by more than one source appears
        // once.
        return Sets.newHashSet(Iterables.concat(userGroupsOpt.get(), siteAdmin, siteWideRoles));
    }

    /**
     * Each role group adds the project-admin groups cached for it. Example: roles {A, B}, with A
     * mapped to {X} and B to {}, give A, B and X plus the dashboard groups for {A, B}.
     * Iterables.concat returns a lazy view, which get copies into a set.
     */
    private Optional<Iterable<AccountGroup.UUID>> getWithProjectHierarchy(String username) {
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
        if (!userGroupsOpt.isPresent()) {
            return Optional.absent();
        }

        Set<AccountGroup.UUID> adminRoles = new HashSet<>();
        Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
        for (AccountGroup.UUID group : userGroups) {
            Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
            adminRoles.addAll(admins);
        }
        final Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
        return Optional.of(Iterables.concat(userGroups, adminRoles, dashboards));
    }
}
