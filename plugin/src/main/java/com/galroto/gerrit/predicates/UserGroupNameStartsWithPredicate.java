/*
 * Matches TeamForge user groups whose full name begins with the given prefix; the check is
 * case-sensitive, and a null full name throws.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;

import java.util.function.Predicate;

public class UserGroupNameStartsWithPredicate implements Predicate<UserGroupSoapRow> {

  private final String prefix;

  public UserGroupNameStartsWithPredicate(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public boolean test(UserGroupSoapRow input) {
    return input.getFullName().startsWith(prefix);
  }
}
