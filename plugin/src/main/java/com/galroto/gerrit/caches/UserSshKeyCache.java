package com.galroto.gerrit.caches;

import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserSshKeyCache {

  /**
   * Marker for a failed load, compared by reference. A loaded set that is merely empty is still
   * kept.
   */
  final static Set<PublicKey> EXCEPTION_VALUE = new HashSet<PublicKey>();
  final static Logger LOG = LoggerFactory.getLogger(UserSshKeyCache.class);

  private final LoadingCache<String, Set<PublicKey>> cache;

  @Inject
  public UserSshKeyCache(@Named("public_key") LoadingCache<String, Set<PublicKey>> cache) {
    this.cache = cache;
  }

  public Set<PublicKey> get(String username) {
    final Set<PublicKey> value = cache.getUnchecked(username);

    // A failed load is not kept in the cache, so the next lookup tries again.
    if (EXCEPTION_VALUE == value) {
      cache.invalidate(username);
      // A new empty set, not the shared marker: keys added to it must not reach other users.
      return new HashSet<PublicKey>();
    }

    return value;
  }

  public boolean contains(String username, PublicKey publicKey) {
    return get(username).contains(publicKey);
  }

  public void invalidate(String username) {
    cache.invalidate(username);
  }

  /**
   * Does not load and does not evict the failure marker. It may return null or the marker.
   */
  public Set<PublicKey> getIfPresent(String username) {
    return cache.getIfPresent(username);
  }
}
