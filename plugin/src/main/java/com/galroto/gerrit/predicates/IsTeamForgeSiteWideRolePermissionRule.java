/*
 * Matches rule UUIDs starting with the site-wide role prefix; the virtual variant requires its
 * absence, so the two never match the same rule.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

@Singleton
public class IsTeamForgeSiteWideRolePermissionRule extends PermissionRulePredicate {

  @Override
  protected boolean applyGroupUuid(AccountGroup.UUID uuid) {
    return uuid.get().startsWith(IsTeamForgeVirtualSiteWideRolePermissionRule.SITE_WIDE_ROLE_PREFIX);
  }
}
