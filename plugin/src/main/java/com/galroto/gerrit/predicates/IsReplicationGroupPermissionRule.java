/*
 * Matches permission rules whose group UUID AccountGroupUtil classes as a replication role; null
 * checks come from PermissionRulePredicate.
 */
package com.galroto.gerrit.predicates;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.gerrit.reviewdb.client.AccountGroup;

public class IsReplicationGroupPermissionRule extends PermissionRulePredicate {

  @Override
  protected boolean applyGroupUuid(AccountGroup.UUID uuid) {
    return AccountGroupUtil.isReplicationRole(uuid);
  }
}
