package com.galroto.gerrit.predicates;

import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.util.function.Predicate;

/**
 * The predicate helps to identify references under refs/meta/, which
 * don't belong to any real change branch.
 */
@Singleton
public class IsMetaRef implements Predicate<String> {

  @Override
  public boolean test(String ref) {
    // Null or empty refs return false instead of throwing. "refs/meta" without a trailing slash
    // does not match.
    return !Strings.isNullOrEmpty(ref) && ref.startsWith("refs/meta/");
  }
}
