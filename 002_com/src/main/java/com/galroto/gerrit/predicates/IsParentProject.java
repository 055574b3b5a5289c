package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;

import java.util.function.Predicate;

public class IsParentProject implements Predicate<Project.NameKey> {

  /**
   * Plain prefix test, so "TF-Projects/projX/repo" also matches.
   */
  private static final String NAME_PREFIX = "TF-Projects/proj";

  @Override
  public boolean test(Project.NameKey input) {
    return input.get().startsWith(NAME_PREFIX);
  }
}
