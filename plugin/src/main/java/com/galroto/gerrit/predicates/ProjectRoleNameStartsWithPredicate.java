/*
 * Matches TeamForge roles whose title begins with the given prefix; the check is case-sensitive,
 * and a null title throws.
 */
package com.galroto.gerrit.predicates;

import com.galroto.gerrit.converters.TeamForgeRoleData;

import java.util.function.Predicate;

public class ProjectRoleNameStartsWithPredicate implements Predicate<TeamForgeRoleData> {

  private final String prefix;

  public ProjectRoleNameStartsWithPredicate(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public boolean test(TeamForgeRoleData input) {
    return input.getTitle().startsWith(prefix);
  }
}
