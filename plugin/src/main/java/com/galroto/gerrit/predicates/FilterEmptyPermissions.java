/*
 * Middle step of the access-section cleanup: returns a new permission holding only the rules that
 * FilterRemovedPermissionRules keeps, or null when none remain or the input is null.
 */
package com.galroto.gerrit.predicates;

import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@Singleton
 class FilterEmptyPermissions implements Function<Permission, Permission> {

  private final FilterRemovedPermissionRules filterRemovedPermissionRules;

  @Inject
  FilterEmptyPermissions(FilterRemovedPermissionRules filterRemovedPermissionRules) {
    this.filterRemovedPermissionRules = filterRemovedPermissionRules;
  }

  @Override
  @Nullable
  public Permission apply(@Nullable Permission permission) {
    if (permission == null) {
      return null;
    }
    final List<PermissionRule> filteredRules = permission.getRules().stream()
        .map(filterRemovedPermissionRules).filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (filteredRules.isEmpty()) {
      return null;
    }
    // A fresh Permission is built instead of editing the input, with the name and exclusive-group
    // flag copied across; for example, three rules of which one role is gone yield a copy with two
    // rules.
    final Permission newPermission = new Permission(permission.getName());
    newPermission.setExclusiveGroup(permission.getExclusiveGroup());
    newPermission.setRules(filteredRules);
    return newPermission;
  }
}
