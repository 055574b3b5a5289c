package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

@Singleton
public class IsTeamForgeVirtualSiteWideRolePermissionRule extends PermissionRulePredicate {

  /**
   * This prefix is shared with IsTeamForgeSiteWideRolePermissionRule, so the two predicates never
   * both match one UUID.
   */
  static final String SITE_WIDE_ROLE_PREFIX = "teamforge:site_wide:role";

  @Override
  protected boolean applyGroupUuid(AccountGroup.UUID input) {
    String uuid = input.get();
    // site wide groups which don't use the site wide role prefix
    return !uuid.startsWith(SITE_WIDE_ROLE_PREFIX) && uuid.contains("site_wide");
  }
}
