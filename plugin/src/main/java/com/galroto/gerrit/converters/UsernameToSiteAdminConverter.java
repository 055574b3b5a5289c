/*
 * Gives the set of site-admin group UUIDs to users whose cached data marks them as super users,
 * and an empty set to everyone else. The set is built once per instance. When site-wide roles are
 * enabled it also holds the project_admin virtual role and the admin cluster's virtual role at the
 * public, gated and private access levels.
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

  /**
   * Cluster id derived from the "scm_admin" name and reused for all three access levels below.
   */
  private static final String ADMIN_CLUSTER = SiteWideRoleToGerritGroup.extractClusterId(TeamForgePermissionMapping.SCM_ADMIN);
  private final UserDataCache userData;
  private final Set<AccountGroup.UUID> siteAdminsSet = Sets.newHashSet(AccountGroupUtil.newSiteAdminsUUID());

  @Inject
  UsernameToSiteAdminConverter(UserDataCache userData, @TeamForgeSupportSiteWideRoles boolean siteWideRolesSupported) {
    this.userData = userData;

    if (siteWideRolesSupported) {
      siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin"));
      siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PUBLIC));
      siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.GATED));
      siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PRIVATE));
    }
  }

  public Set<AccountGroup.UUID> get(String userName) {
    if (isSiteAdmin(userName)) {
      // All site admins share this one set instance.
      return siteAdminsSet;
    }

    return Collections.emptySet();
  }

  private boolean isSiteAdmin(String username) {
    Optional<UserSoapDO> userDo = userData.get(username);

    if (userDo.isPresent()) {
      return userDo.get().getSuperUser();
    }
    // A user absent from the cache is never treated as a site admin.
    return Boolean.FALSE;
  }
}
