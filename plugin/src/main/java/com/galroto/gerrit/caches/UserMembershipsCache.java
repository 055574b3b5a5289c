/*
 * Per-username cache of Gerrit group UUIDs the user belongs to; module passes
 * credentialsCacheTimeout into the cache setup. When the credential cache flag is off, put,
 * invalidate and invalidateAll do nothing and get returns absent. The loader only creates empty
 * synchronized sets, so put creates an entry on first use and adds to it, while get reads with
 * getIfPresent and never creates one.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.CredentialCache;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

@Singleton
public class UserMembershipsCache {

  private final static String CACHE_NAME = "user_memberships";

  public static CacheModule module(final long credentialsCacheTimeout) {
    return GerritVisibleLoadingCacheHelper.module(
        CACHE_NAME,
        String.class,
        new TypeLiteral<Set<AccountGroup.UUID>>() {
        },
        UserMembershipCacheLoader.class,
        credentialsCacheTimeout);
  }

  private final LoadingCache<String, Set<AccountGroup.UUID>> cache;

  private final boolean isEnabled;

  @Inject
  public UserMembershipsCache(@Named(CACHE_NAME) LoadingCache<String, Set<AccountGroup.UUID>> cache,
                              @CredentialCache boolean isEnabled) {
    this.cache = cache;
    this.isEnabled = isEnabled;
  }

  /**
   * Adds to the existing set rather than replacing it, so memberships pile up until invalidated:
   * put(u, {A}) then put(u, {B}) leaves {A, B}.
   */
  public void put(final String username, final Collection<AccountGroup.UUID> memberships) {
    if (isEnabled) {
      cache.getUnchecked(username).addAll(memberships);
    }
  }

  public Optional<Set<AccountGroup.UUID>> get(final String username) {
    if (isEnabled) {
      // getIfPresent gives absent for a user never put or already evicted, instead of the empty
      // set the loader would create.
      return Optional.fromNullable(cache.getIfPresent(username));
    } else {
      return Optional.absent();
    }
  }

  public void invalidate(final String username) {
    if (isEnabled) {
      cache.invalidate(username);
    }
  }

  public void invalidateAll() {
    if (isEnabled) {
      cache.invalidateAll();
    }
  }

  public static class UserMembershipCacheLoader extends CacheLoader<String, Set<AccountGroup.UUID>> {
    @Override
    public Set<AccountGroup.UUID> load(String key) throws Exception {
      // Synchronized because put adds into the stored set in place, and several threads can hold
      // the same set.
      return Collections.synchronizedSet(Sets.<AccountGroup.UUID>newHashSet());
    }
  }
}
