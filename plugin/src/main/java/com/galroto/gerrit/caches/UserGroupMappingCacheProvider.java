/*
 * Keeps a volatile reference to the current mapping, starting with an empty one from Guice. swap
 * replaces the mapping whole, so a single getCache call returns either the old mapping or the new
 * one, never a half-built mix.
 */
package com.galroto.gerrit.caches;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Set;

/**
 * Holds the user group mapping in use; a full sync swaps in a freshly built one.
 */
@Singleton
public class UserGroupMappingCacheProvider {
  private volatile UserGroupMappingCache cache;

  @Inject
  UserGroupMappingCacheProvider(Provider<UserGroupMappingCache> cacheProvider) {
    this.cache = cacheProvider.get();
  }

  public UserGroupMappingCache getCache() {
    return cache;
  }

  public void swap(UserGroupMappingCache newCache) {
    this.cache = newCache;
  }

  public Collection<AccountGroup.UUID> get(String userGroupId) {
    Set<AccountGroup.UUID> groups = cache.get(userGroupId);
    synchronized (groups) {
      // Copies while holding the set's own lock, which iterating a synchronized set needs; the
      // copy no longer follows later changes. An unknown id adds an empty set to the mapping and
      // returns an empty collection.
      return ImmutableSet.copyOf(groups);
    }
  }
}
