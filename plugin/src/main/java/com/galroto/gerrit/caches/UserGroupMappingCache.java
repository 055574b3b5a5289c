/*
 * Holds one snapshot of the user-group-to-role-group mapping, plus the error, if any, met while
 * building it. get creates sets on demand, and whoever builds the snapshot fills them. Once
 * UserGroupMappingCacheProvider swaps the snapshot in, readers copy sets while holding their lock.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * TeamForge 6.2 mapping of user group id to the role groups it takes part in. Unscoped: each
 * injection gives a new, empty mapping, which UserGroupMappingCacheProvider swaps in when built.
 */
public class UserGroupMappingCache {
  static final Module MODULE = new AbstractModule() {
    @Override
    protected void configure() {
      bind(UserGroupMappingCache.class);
    }
  };

  private final ConcurrentMap<String, Set<AccountGroup.UUID>> groups = new ConcurrentHashMap<>();
  /**
   * volatile, so an error set by the building thread is seen by readers without locking.
   */
  private volatile Optional<ExceptionWrapper> exception = Optional.absent();

  /**
   * The live set for the user group, created empty when absent.
   */
  public Set<AccountGroup.UUID> get(String userGroupId) {
    // computeIfAbsent creates each set only once, even under concurrent calls, so two writers for
    // the same id always share one set.
    return groups.computeIfAbsent(userGroupId,
        k -> Collections.synchronizedSet(Sets.<AccountGroup.UUID>newHashSet()));
  }

  public Optional<ExceptionWrapper> exception() {
    return exception;
  }

  public void setException(Optional<ExceptionWrapper> exception) {
    this.exception = exception;
  }
}
