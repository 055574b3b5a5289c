/*
 * A Gerrit lifecycle listener that owns a separate Guice injector for the plugin's persistent
 * caches. The first caller among start, getCache and getGerritVisibleCache builds that injector.
 * Building it collects the subclass modules, puts a base module first, and starts the injector's
 * lifecycle listeners. getCache looks caches up by name and type in that injector, and
 * getGerritVisibleCache may substitute a registered container. stop shuts the lifecycle down.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicMap;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleManager;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.gerrit.server.cache.h2.DefaultCacheFactory;
import com.google.gerrit.server.config.GerritServerConfigModule;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Types;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the plugin's persistent caches in an injector of its own, with Gerrit's H2 cache factory
 * on the site's configuration (cache.directory; without it the caches are held in memory only).
 * Subclasses add their cache modules in addModules; the injector is built at start or on the first
 * getCache.
 */
public class PluginCacheInitializer implements LifecycleListener {

  /**
   * A module declaring persistent caches with persist(name, keyType, valueType).
   */
  public abstract static class PluginCacheModule extends CacheModule {
  }

  /**
   * Starts the bound PluginCacheInitializer with the plugin (opening its caches) and stops it
   * with the plugin (closing them).
   */
  public static Module module() {
    // Binds PluginCacheInitializer itself as the listener, so a binding for it must exist in the
    // plugin injector.
    return new LifecycleModule() {
      @Override
      protected void configure() {
        listener().to(PluginCacheInitializer.class);
      }
    };
  }

  private final Path sitePath;
  private final String secureStoreClassName;
  /**
   * Filled by addModules when the injector is first built. The base module is then put at index 0.
   */
  private final List<Module> modules = new ArrayList<>();
  /**
   * Containers registered by the four-argument getCache, keyed by cache name.
   */
  private final Map<String, Cache<?, ?>> gerritVisible = new ConcurrentHashMap<>();
  private final LifecycleManager lifecycle = new LifecycleManager();
  /**
   * Guarded by this object's lock and set only once, in getInjector.
   */
  private Injector injector;

  public PluginCacheInitializer(Path sitePath, String secureStoreClassName) {
    this.sitePath = sitePath;
    this.secureStoreClassName = secureStoreClassName;
  }

  /**
   * Runs once, just before the first build. Subclasses call addModule from here; modules added
   * after the build are never installed.
   */
  protected void addModules() {
  }

  protected void addModule(Module module) {
    modules.add(module);
  }

  public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
    // Builds the Cache<K, V> key named name that a persist declaration binds. A call with a name
    // or type that no module declared fails in getInstance.
    @SuppressWarnings("unchecked")
    Key<Cache<K, V>> key = (Key<Cache<K, V>>) Key.get(
        Types.newParameterizedType(Cache.class, keyType, valueType), Names.named(name));
    return getInjector().getInstance(key);
  }

  /**
   * As getCache, and makes visibleCache (a container around the returned cache) the one Gerrit
   * lists and flushes under that name.
   */
  public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType,
      Cache<K, V> visibleCache) {
    // The container is registered before the cache is fetched. Registering again under the same
    // name replaces the earlier container.
    gerritVisible.put(name, visibleCache);
    return getCache(name, keyType, valueType);
  }

  /**
   * The cache Gerrit shows under the name: the registered container, else the persistent cache.
   */
  Cache<?, ?> getGerritVisibleCache(String name, Class<?> keyType, Class<?> valueType) {
    Cache<?, ?> visible = gerritVisible.get(name);
    // Without a registered container, this falls back to the persistent cache, building the
    // injector if needed.
    return visible != null ? visible : getCache(name, keyType, valueType);
  }

  @Override
  public void start() {
    // Builds the injector eagerly so the caches open with the plugin rather than on first use.
    getInjector();
  }

  @Override
  public synchronized void stop() {
    // If the injector was never built, there is nothing to stop.
    if (injector != null) {
      lifecycle.stop();
    }
  }

  private synchronized Injector getInjector() {
    // Both start and the getCache calls come through here under the lock, so concurrent first
    // calls build only one injector.
    if (injector == null) {
      addModules();
      // The base module supplies what Gerrit's H2 cache factory uses from a full server: the site
      // path, the secure store class name, gerrit.config, the cache map and the removal listener
      // set.
      modules.add(0, new AbstractModule() {
        @Override
        protected void configure() {
          bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
          bind(String.class).annotatedWith(SecureStoreClassName.class)
              .toProvider(() -> secureStoreClassName);
          install(new GerritServerConfigModule());
          // These are declared in this injector so cache bindings and removal listeners can be
          // registered into them.
          DynamicMap.mapOf(binder(), new TypeLiteral<Cache<?, ?>>() {});
          DynamicSet.setOf(binder(), CacheRemovalListener.class);
          install(new DefaultCacheFactory.Module());
        }
      });
      injector = Guice.createInjector(modules);
      // The lifecycle manager takes over the injector's lifecycle listeners, and start opens them
      // before getInjector returns the injector.
      lifecycle.add(injector);
      lifecycle.start();
    }
    return injector;
  }
}
