/*
 * Expands each site-wide role of a user into Gerrit group UUIDs through SiteWideRoleToGerritGroup
 * and returns their union.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.converters.SiteWideRoleToGerritGroup;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Gerrit groups that stand for a user's site-wide TeamForge roles, when those are supported.
 */
@Singleton
class UserSiteWideAccountGroupsProvider {

    private final UserSiteWideRolesProvider rolesProvider;
    private final SiteWideRoleToGerritGroup toGerritGroups;
    /**
     * Injected from configuration and fixed for the life of the instance.
     */
    private final boolean supportSiteWideRoles;

    @Inject
    UserSiteWideAccountGroupsProvider(UserSiteWideRolesProvider rolesProvider,
                                      SiteWideRoleToGerritGroup toGerritGroups,
                                      @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
        this.rolesProvider = rolesProvider;
        this.toGerritGroups = toGerritGroups;
        this.supportSiteWideRoles = supportSiteWideRoles;
    }

    Iterable<AccountGroup.UUID> get(String username) {
        // With support off, TeamForge is not asked and no role lookup happens.
        if (!supportSiteWideRoles) {
            return Collections.emptySet();
        }
        // A set, so two roles that map to the same group yield it once.
        Set<AccountGroup.UUID> groups = new HashSet<>();
        // Roles that cannot be read arrive as an empty list, so a failure gives no groups instead
        // of an exception.
        for (RoleSoapRow role : rolesProvider.get(username)) {
            groups.addAll(toGerritGroups.apply(role));
        }
        return groups;
    }
}
