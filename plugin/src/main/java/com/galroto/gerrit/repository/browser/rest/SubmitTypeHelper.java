/*
 * Publishes the names of every SubmitType constant as an unmodifiable list and maps a name back to
 * its constant.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.common.base.Optional;
import com.google.gerrit.extensions.client.SubmitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubmitTypeHelper {
  private static final List<String> AVAILABLE_TYPES;

  static {
    List<String> types = new ArrayList<>(SubmitType.class.getEnumConstants().length);
    for (SubmitType type : SubmitType.class.getEnumConstants()) {
      types.add(type.name());
    }

    AVAILABLE_TYPES = Collections.unmodifiableList(types);
  }

  public static List<String> getAvailableTypes() {
    return AVAILABLE_TYPES;
  }

  public Optional<SubmitType> getSubmitType(String type) {
    // The match is case-sensitive. Unknown or null names give absent instead of reaching valueOf,
    // which would throw.
    if (!AVAILABLE_TYPES.contains(type)) {
      return Optional.absent();
    } else {
      return Optional.fromNullable(SubmitType.valueOf(type));
    }
  }
}
