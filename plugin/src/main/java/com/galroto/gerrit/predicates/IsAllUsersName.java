/*
 * Tests whether a name exactly equals the configured All-Users name, read from the provider on
 * each call; the comparison is case-sensitive, and a null input throws.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.server.config.AllUsersNameProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsAllUsersName implements Predicate<String> {
  private final AllUsersNameProvider allUsersNameProvider;

  @Inject
  IsAllUsersName(AllUsersNameProvider allUsersNameProvider) {
    this.allUsersNameProvider = allUsersNameProvider;
  }

  @Override
  public boolean test(String input) {
    return input.equals(allUsersNameProvider.get().get());
  }
}
