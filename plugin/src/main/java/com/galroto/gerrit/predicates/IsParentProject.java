package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;

import java.util.function.Predicate;

public class IsParentProject implements Predicate<Project.NameKey> {

  /**
   * Prefix test on the project level only, so "TF-Projects/projX/repo" does not match.
   */
  private static final String NAME_PREFIX = "TF-Projects/proj";

  @Override
  public boolean test(Project.NameKey input) {
    String name = input.get();
    return name.startsWith(NAME_PREFIX) && name.indexOf('/', NAME_PREFIX.length()) < 0;
  }
}
