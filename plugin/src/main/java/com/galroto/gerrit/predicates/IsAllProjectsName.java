/*
 * Tests whether a name exactly equals the configured All-Projects name. The name is read from the
 * provider on every call rather than cached, and a null input throws.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsAllProjectsName implements Predicate<String> {

  private final AllProjectsNameProvider allProjectsName;

  @Inject
  IsAllProjectsName(AllProjectsNameProvider allProjectsName) {
    this.allProjectsName = allProjectsName;
  }

  @Override
  public boolean test(String input) {
    return input.equals(allProjectsName.get().get());
  }
}
