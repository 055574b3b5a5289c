/*
 * Maps a username to the group UUIDs of a site administrator, or to none. A user counts as an
 * administrator when the user data cache holds a record with the super-user flag set. The UUID set
 * is filled once, in the constructor. It always holds the site-admins UUID. When site-wide roles
 * are supported, it also holds the site-wide project_admin UUID and the admin cluster's role UUID
 * for each of the three access levels.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

@Singleton
public class UsernameToSiteAdminConverter {
    private static final String ADMIN_CLUSTER = SiteWideRoleToGerritGroup.extractClusterId("scm_admin");

    private final UserDataCache userData;
    /**
     * Filled only during construction; the same instance is then returned to every administrator,
     * so callers must not change it.
     */
    private final Set<AccountGroup.UUID> siteAdminsSet = Sets.newHashSet(AccountGroupUtil.newSiteAdminsUUID());

    @Inject
    UsernameToSiteAdminConverter(
            UserDataCache userData,
            @TeamForgeSupportSiteWideRoles boolean siteWideRolesSupported) {

        this.userData = userData;
        // Adding the admin-cluster UUID for PUBLIC, GATED and PRIVATE makes get report the admin
        // role at every access level, alongside project_admin.
        if (siteWideRolesSupported) {
            siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin"));
            siteAdminsSet.add(
                    AccountGroupUtil.newSiteWideVirtualRoleUUID(
                            ADMIN_CLUSTER, AccessLevel.PUBLIC));
            siteAdminsSet.add(
                    AccountGroupUtil.newSiteWideVirtualRoleUUID(
                            ADMIN_CLUSTER, AccessLevel.GATED));
            siteAdminsSet.add(
                    AccountGroupUtil.newSiteWideVirtualRoleUUID(
                            ADMIN_CLUSTER, AccessLevel.PRIVATE));
        }
    }

    public Set<AccountGroup.UUID> get(String userName) {
        if (isSiteAdmin(userName)) {
            return siteAdminsSet;
        }

        return Collections.emptySet();
    }

    /**
     * A user missing from the cache is not an administrator; Boolean.FALSE is unboxed to false.
     */
    private boolean isSiteAdmin(String username) {
        Optional<UserSoapDO> userDo = userData.get(username);
        if (userDo.isPresent()) {
            return userDo.get().getSuperUser();
        }

        return Boolean.FALSE;
    }
}
