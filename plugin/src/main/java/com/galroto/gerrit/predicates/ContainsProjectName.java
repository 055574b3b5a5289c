/*
 * Matches a project key whose name string is among the given names; the iterable is kept by
 * reference, so later changes to it change the results.
 */
package com.galroto.gerrit.predicates;

import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.Project;

import java.util.function.Predicate;

public class ContainsProjectName implements Predicate<Project.NameKey> {

  private final Iterable<String> projecNames;

  public ContainsProjectName(Iterable<String> projecNames) {
    this.projecNames = projecNames;
  }

  @Override
  public boolean test(Project.NameKey input) {
    return Iterables.contains(projecNames, input.get());
  }
}
