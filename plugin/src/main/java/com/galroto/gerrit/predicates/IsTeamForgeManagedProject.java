/*
 * Matches only the exact TF-Projects root name, not the projects beneath it such as
 * TF-Projects/proj1.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;

import java.util.function.Predicate;

public class IsTeamForgeManagedProject implements Predicate<Project.NameKey> {

  @Override
  public boolean test(Project.NameKey input) {
    return "TF-Projects".equals(input.get());
  }
}
