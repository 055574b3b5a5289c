/*
 * Recognises project names that are the All-Projects or All-Users repository or that lie in the
 * TF-Projects tree.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.config.AllUsersNameProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsGerritOnlyProjectName implements Predicate<String> {

  private final String allProjectsName;
  private final String allUsersName;

  @Inject
  IsGerritOnlyProjectName(AllProjectsNameProvider allProjectsName, AllUsersNameProvider
      allUsersName) {
    // Both names are read once at construction, so later changes in the providers are not seen.
    this.allProjectsName = allProjectsName.get().get();
    this.allUsersName = allUsersName.get().get();
  }

  @Override
  public boolean test(String projectName) {
    // Matches TF-Projects itself and anything under TF-Projects/, e.g. TF-Projects/a/b, but not
    // TF-Projects2.
    return projectName.startsWith("TF-Projects/") ||
        allProjectsName.equals(projectName) ||
        allUsersName.equals(projectName) ||
        "TF-Projects".equals(projectName);
  }
}
