/*
 * A subclass calls cache from configure for each cache it wants listed. Each call binds a provider
 * under a named key and exports that key into Gerrit's map of caches. When Gerrit resolves it, the
 * provider asks the injected PluginCacheInitializer for the cache that should be shown under that
 * name.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.gerrit.extensions.annotations.Exports;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Types;

/**
 * Shows a cache of the PluginCacheInitializer in Gerrit's cache list (show-caches, flush-caches)
 * under the plugin's name, like a cache declared with CacheModule.cache.
 */
public abstract class GerritVisiblePersistentCacheModule extends AbstractModule {
  /**
   * The element type of Gerrit's cache map; exported bindings must use exactly this type.
   */
  private static final TypeLiteral<Cache<?, ?>> ANY_CACHE = new TypeLiteral<Cache<?, ?>>() {};

  protected <K, V> void cache(String name, Class<K> keyType, Class<V> valueType) {
    // The key is built at runtime from the classes, which needs the unchecked cast. For example,
    // cache("x", String.class, Foo.class) binds Cache<String, Foo> named "gerrit-visible-x". The
    // prefix keeps the key apart from any plain Names.named("x") binding.
    @SuppressWarnings("unchecked")
    Key<Cache<?, ?>> key = (Key<Cache<?, ?>>) Key.get(
        Types.newParameterizedType(Cache.class, keyType, valueType),
        Names.named("gerrit-visible-" + name));
    bind(key).toProvider(new VisibleCacheProvider(name, keyType, valueType));
    // Exports.named puts the binding into the plugin's cache map under the bare name, which is the
    // name Gerrit lists.
    bind(ANY_CACHE).annotatedWith(Exports.named(name)).to(key);
  }

  private static class VisibleCacheProvider implements Provider<Cache<?, ?>> {
    private final String name;
    private final Class<?> keyType;
    private final Class<?> valueType;
    /**
     * Guice fills this by member injection on the provider instance passed to toProvider, before
     * get is first called.
     */
    @Inject
    private PluginCacheInitializer initializer;

    VisibleCacheProvider(String name, Class<?> keyType, Class<?> valueType) {
      this.name = name;
      this.keyType = keyType;
      this.valueType = valueType;
    }

    @Override
    public Cache<?, ?> get() {
      // No caching here: each get goes back to the initializer, which may return a registered
      // container or the persistent cache.
      return initializer.getGerritVisibleCache(name, keyType, valueType);
    }
  }
}
