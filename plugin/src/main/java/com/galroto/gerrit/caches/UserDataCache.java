/*
 * Caches each user's TeamForge data by username. The loader calls UserSoap.getUserData and throws
 * when no data comes back, so a failed lookup is not stored. The injected @CredentialCache flag
 * turns caching off: get then invalidates before every read, and put is ignored. renew forces a
 * reload under a per-username lock and puts the previous value back if the reload fails.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.CredentialCache;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserDataCache {
  private static final Logger LOG =
      LoggerFactory.getLogger(UserDataCache.class);
  private static final String CACHE_NAME = "user_data";
  private final LoadingCache<String, Optional<UserSoapDO>> cache;
  private final boolean isEnabled;
  private final SynchronizersFactory synchronizers;

  /**
   * Only a timed binding exists for this cache.
   */
  public static CacheModule module(long credentialsCacheTimeout) {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Optional<UserSoapDO>>() {},
        UserDataCacheLoader.class, credentialsCacheTimeout);
  }

  @Inject
  public UserDataCache(
      @Named(CACHE_NAME) LoadingCache<String, Optional<UserSoapDO>> cache,
      SynchronizersFactory synchronizers,
      @CredentialCache boolean isEnabled) {
    this.cache = cache;
    this.isEnabled = isEnabled;
    this.synchronizers = synchronizers;
  }

  /**
   * When caching is disabled, every call loads fresh data. The loaded value still sits in the
   * cache until the next get clears it. A loader failure comes out of getUnchecked as an unchecked
   * exception.
   */
  public Optional<UserSoapDO> get(String username) {
    if (!isEnabled) {
      invalidate(username);
    }

    return cache.getUnchecked(username);
  }

  /**
   * Ignored when caching is disabled. userData must not be null, since Optional.of rejects null.
   */
  public void put(String username, UserSoapDO userData) {
    if (isEnabled) {
      cache.put(username, Optional.of(userData));
    }
  }

  public Optional<UserSoapDO> renew(String username) {
    // Holds the object that synchronizers returns for this username while taking the snapshot,
    // invalidating and reloading. A concurrent renew that gets the same object cannot interleave
    // its own restore.
    final Object sync = synchronizers.get(username);
    synchronized (sync) {
      // getIfPresent does not trigger a load; it returns null when nothing is cached.
      Optional<UserSoapDO> current = cache.getIfPresent(username);
      try {
        invalidate(username);
        return cache.getUnchecked(username);
      } catch (Exception e) {
        // Restoring the snapshot means a failed renew leaves the earlier cached data in place.
        // With no snapshot, the method falls through and returns absent instead of throwing.
        if (current != null) {
          LOG.error("Getting user data failed. Previous value will be " +
                  "restored.", e);
          cache.put(username, current);
          return current;
        } else {
          LOG.error("Getting user data failed.", e);
        }
      }
    }

    return Optional.absent();
  }

  public void invalidate(String username) {
    cache.invalidate(username);
  }

  public static class UserDataCacheLoader
      extends CacheLoader<String, Optional<UserSoapDO>> {
    private final UserSoap userSoap;

    @Inject
    public UserDataCacheLoader(UserSoap userSoap) {
      this.userSoap = userSoap;
    }

    /**
     * Throwing instead of returning absent means Guava stores nothing for a failed lookup. The
     * value returned is therefore always a present Optional.
     */
    @Override
    public Optional<UserSoapDO> load(String username) throws Exception {
      Response<UserSoapDO> soapUserData = userSoap
          .getUserData(username);
      if (!soapUserData.payload().isPresent()) {
        String msg = String.format("Cannot find data for user %s in " +
                "TeamForge.",
            username);
        Response.logError(LOG, soapUserData, msg);
        throw new RuntimeException(msg);
      }
      return soapUserData.payload();
    }
  }
}
