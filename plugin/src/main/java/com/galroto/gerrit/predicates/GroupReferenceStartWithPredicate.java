/*
 * Matches group references whose name begins with the given prefix; the test is case-sensitive,
 * and an empty prefix matches every named reference.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.common.data.GroupReference;

import java.util.function.Predicate;

public class GroupReferenceStartWithPredicate implements Predicate<GroupReference> {
  private final String prefix;

  public GroupReferenceStartWithPredicate(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public boolean test(GroupReference input) {
    return input.getName().startsWith(prefix);
  }
}
