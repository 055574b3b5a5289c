/*
 * Base for rule predicates keyed on the rule's group UUID. test returns false for a null rule,
 * group or UUID, and otherwise defers to applyGroupUuid, so subclasses never see null.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.function.Predicate;

public abstract class PermissionRulePredicate implements Predicate<PermissionRule> {

  @Override
  public boolean test(PermissionRule input) {
    return input != null && input.getGroup() != null && input.getGroup().getUUID() != null
        && applyGroupUuid(input.getGroup().getUUID());
  }

  protected abstract boolean applyGroupUuid(AccountGroup.UUID uuid);

}
