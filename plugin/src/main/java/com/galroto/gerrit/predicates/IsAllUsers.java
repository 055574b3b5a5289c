/*
 * Checks whether a project key names the All-Users repository, delegating the comparison of its
 * name string to IsAllUsersName.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsAllUsers implements Predicate<Project.NameKey> {

  @Override
  public boolean test(Project.NameKey input) {
    return isAllUsersName.test(input.get());
  }

  private IsAllUsersName isAllUsersName;

  @Inject
  IsAllUsers(IsAllUsersName isAllUsersName) {
    this.isAllUsersName = isAllUsersName;
  }
}
