/*
 * Checks whether a project key names the All-Projects repository by passing its name string to
 * IsAllProjectsName, which compares it with the configured name.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsAllProject implements Predicate<Project.NameKey> {

  @Override
  public boolean test(Project.NameKey input) {
    return isAllProjectName.test(input.get());
  }

  private final IsAllProjectsName isAllProjectName;

  @Inject
  IsAllProject(IsAllProjectsName isAllProjectName) {
    this.isAllProjectName = isAllProjectName;
  }

}
