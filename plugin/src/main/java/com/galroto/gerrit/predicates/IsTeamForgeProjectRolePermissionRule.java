/*
 * Matches permission rules whose group UUID AccountGroupUtil classes as a TeamForge project role,
 * once the base class has ruled out nulls.
 */
package com.galroto.gerrit.predicates;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

@Singleton
public class IsTeamForgeProjectRolePermissionRule extends PermissionRulePredicate {

  @Override
  protected boolean applyGroupUuid(AccountGroup.UUID uuid) {
    return AccountGroupUtil.isProjectRole(uuid);
  }
}
