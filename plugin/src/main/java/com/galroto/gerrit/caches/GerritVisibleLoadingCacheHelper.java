/*
 * Static factory for Gerrit CacheModule instances, each declaring a named cache with the given key
 * and value types. Depending on the overload, the cache may also get a loader class, a removal
 * listener bound into Gerrit's DynamicSet, and an expire-after-write timeout in seconds. Each
 * overload returns an anonymous module whose configure makes that registration. The class has only
 * static methods and cannot be instantiated.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.CacheLoader;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.TypeLiteral;

import java.util.concurrent.TimeUnit;

public final class GerritVisibleLoadingCacheHelper<K, V> {
  /**
   * Registers the cache without a loader, so entries exist only where callers put them.
   */
  public static <K, V, L extends CacheLoader<K, V>> CacheModule module(String name,
      Class<K> keyType, Class<V> valType) {
    return new CacheModule() {

      @Override
      protected void configure() {
        cache(name, keyType, valType);
      }
    };
  }

  public static <K, V, L extends CacheLoader<K, V>> CacheModule module(String name,
      Class<K> keyType, Class<V> valType, Class<L> loadType) {
    return new CacheModule() {

      @Override
      protected void configure() {
        cache(name, keyType, valType).loader(loadType);
      }
    };
  }

  public static <K, V, L extends CacheLoader<K, V>> CacheModule module(String name,
      Class<K> keyType, TypeLiteral<V> valType, Class<L> loadType) {
    // Passes a null listener, so the delegate binds no removal listener.
    return module(name, keyType, valType, loadType, null);
  }

  public static <K, V, L extends CacheLoader<K, V>, R extends CacheRemovalListener<K, V>>
      CacheModule module(String name, Class<K> keyType, TypeLiteral<V> valType, Class<L> loadType,
          Class<R> cacheRemovalListener) {
    return new CacheModule() {

      @Override
      protected void configure() {
        cache(name, keyType, valType).loader(loadType);
        // A null listener class skips the DynamicSet binding entirely.
        if (cacheRemovalListener != null) {
          DynamicSet.bind(binder(), CacheRemovalListener.class).to(cacheRemovalListener);
        }
      }
    };
  }

  /**
   * Despite the parameter name, the timeout applies to whatever cache is named. Entries expire
   * that many seconds after being written, not after being read.
   */
  public static <K, V, L extends CacheLoader<K, V>, R extends CacheRemovalListener<K, V>>
      CacheModule module(String name, Class<K> keyType, TypeLiteral<V> valType, Class<L> loadType,
          Class<R> cacheRemovalListener, long credentialsCacheTimeout) {
    return new CacheModule() {

      @Override
      protected void configure() {
        cache(name, keyType, valType)
            .expireAfterWrite(credentialsCacheTimeout, TimeUnit.SECONDS).loader(loadType);
        if (cacheRemovalListener != null) {
          DynamicSet.bind(binder(), CacheRemovalListener.class).to(cacheRemovalListener);
        }
      }
    };
  }

  /**
   * Example: a timeout of 300 drops each entry 300 seconds after it is loaded, and the next get
   * calls the loader again.
   */
  public static <K, V, L extends CacheLoader<K, V>> CacheModule module(String name,
      Class<K> keyType, TypeLiteral<V> valType, Class<L> loadType, long timeout) {
    return new CacheModule() {

      @Override
      protected void configure() {
        cache(name, keyType, valType).expireAfterWrite(timeout, TimeUnit.SECONDS).loader(loadType);
      }
    };
  }

  /**
   * Expiring cache without a loader. After the timeout, lookups find nothing until a value is put
   * again.
   */
  public static <K, V, L extends CacheLoader<K, V>> CacheModule module(String name,
      Class<K> keyType, Class<V> valType, long timeout) {
    return new CacheModule() {
      @Override
      protected void configure() {
        cache(name, keyType, valType).expireAfterWrite(timeout, TimeUnit.SECONDS);
      }
    };
  }

  /**
   * Blocks instantiation, since every member is static.
   */
  private GerritVisibleLoadingCacheHelper() {}
}
