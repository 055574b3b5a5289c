/*
 * Suggests the site admins group reference when the typed text is a case-sensitive prefix of that
 * reference's name or of "Site Admins". Otherwise it returns an empty set.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Singleton
class TeamForgeSiteAdminsSuggester {
  private static final Set<String> SUPPORTED_PREFIXES =
      ImmutableSet.<String>builder().add(GroupReferenceDataProvider.getSiteAdminsReference().getName(), "Site Admins").build();

  Collection<GroupReference> suggest(String prefix) {
    // "Site" matches but "site" does not, and an empty prefix matches both entries.
    List<String> matches = SUPPORTED_PREFIXES.stream().filter(p -> p.startsWith(prefix)).collect(Collectors.toList());
    if (!matches.isEmpty()) {
      return ImmutableSet.<GroupReference>builder().add(GroupReferenceDataProvider.getSiteAdminsReference()).build();
    } else {
      return Collections.emptySet();
    }
  }
}
