/*
 * Records role ids already handled within one request scope, so refresh skips a role met again
 * during the same request.
 */
package com.galroto.gerrit.caches;

import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RequestScoped
class UserGroupMappingVisitedRoleIdsCache {

  private final Set<String> cache = Collections.synchronizedSet(new HashSet<String>());

  boolean contains (String roleId) {
    return cache.contains(roleId);
  }

  void add(String roleId) {
    cache.add(roleId);
  }
}
