/*
 * Persistent cache of the last commit that touched a path, as seen from a tip commit. It maps
 * "tip:path" strings to commit SHAs. Two static modules register the cache under one name with the
 * plugin's persistence and with Gerrit, and the instance gets the cache from
 * RepositoryBrowserCachesInitializer.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Persistent cache of the last commit that touched a path, as seen from a tip commit. A tip SHA
 * never changes its history, so entries never go stale.
 */
@Singleton
public class LastCommitCache {
    private static final String CACHE_NAME = "last_commit";

    /**
     * Declares the cache as persistent with String keys and values. The name and types must match
     * the two declarations below.
     */
    public static final PluginCacheInitializer.PluginCacheModule PERSISTENCY_MODULE = new PluginCacheInitializer.PluginCacheModule() {
        @Override
        protected void configure() {
            persist(CACHE_NAME, String.class, String.class);
        }
    };

    /**
     * Registers the same name and types with Gerrit's cache module.
     */
    static final GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE = new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, String.class);
        }
    };

    private final Cache<String, String> cache;

    @Inject
    LastCommitCache(RepositoryBrowserCachesInitializer cacheInitializer) {
        cache = cacheInitializer.getCache(CACHE_NAME, String.class, String.class);
    }

    public String get(String tipSha, String path) {
        // Returns null on a miss; the caller computes the commit and stores it with put.
        return cache.getIfPresent(key(tipSha, path));
    }

    public void put(String tipSha, String path, String commitSha) {
        cache.put(key(tipSha, path), commitSha);
    }

    private static String key(String tipSha, String path) {
        // For example, tip "abc" and path "src/A.java" give "abc:src/A.java". A hex SHA has no
        // colon, so the first colon always ends the tip.
        return tipSha + ":" + path;
    }
}
