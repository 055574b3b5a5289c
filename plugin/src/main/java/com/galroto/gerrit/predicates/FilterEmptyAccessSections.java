/*
 * Rebuilds an access section so it keeps only the permissions that still have rules. Each
 * permission goes through FilterEmptyPermissions, which in turn drops rules for removed roles. A
 * section left with no permissions, or a null input, maps to null so callers can drop it.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@Singleton
public class FilterEmptyAccessSections implements Function<AccessSection, AccessSection> {

  private final FilterEmptyPermissions filterEmptyPermissions;

  @Inject
  FilterEmptyAccessSections(FilterEmptyPermissions filterEmptyPermissions) {
    this.filterEmptyPermissions = filterEmptyPermissions;
  }

  @Override
  @Nullable
  public AccessSection apply(@Nullable AccessSection accessSection) {
    if (accessSection == null) {
      return null;
    }
    final List<Permission> filteredPermissions = accessSection.getPermissions()
        .stream().map(filterEmptyPermissions).filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (filteredPermissions.isEmpty()){
      return null;
    }
    // The copy takes only the name and the filtered permissions; the input section is left
    // unchanged.
    final AccessSection newAccessSection = new AccessSection(accessSection.getName());
    newAccessSection.setPermissions(filteredPermissions);
    return newAccessSection;
  }
}
