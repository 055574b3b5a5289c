/*
 * Stores integer parameters by name in a persistent plugin cache. Two module constants register
 * the same cache name: one with the plugin cache initializer for persistence, and one with Gerrit
 * so the cache shows up there. The constructor then takes the cache instance from the initializer.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class CacheParameters {

  private static final String CACHE_NAME = "cache_parameters";
  private final Cache<String, Integer> cachedParameters;

  public static PluginCacheInitializer.PluginCacheModule PERSISTENCY_MODULE =
      new PluginCacheInitializer.PluginCacheModule() {

    @Override
    protected void configure() {
      persist(CACHE_NAME, String.class, Integer.class);
    }
  };

  public static GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE =
      new GerritVisiblePersistentCacheModule() {

        @Override
        protected void configure() {
          cache(CACHE_NAME, String.class, Integer.class);
        }
      };

  @Inject
  CacheParameters(PluginCacheInitializer cacheInitializer) {
    cachedParameters = cacheInitializer.getCache(CACHE_NAME, String.class, Integer.class);
  }

  /**
   * Returns absent when the name has no entry; getIfPresent never triggers a load.
   */
  public Optional<Integer> getParameter(String param) {
    return Optional.fromNullable(cachedParameters.getIfPresent(param));
  }

  public void setParameter(String param, Integer value) {
    cachedParameters.put(param, value);
  }
}
