/*
 * Stores commit counts in a Gerrit-registered cache, keyed by project and revision joined with a
 * colon. Readers and writers both build the key in that same format.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.cache.Cache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * Number of commits reachable from a revision of a project, so that creating a branch does not
 * walk the whole history again.
 */
@Singleton
public class RepositorySizeMappingCache {
    private static final String CACHE_NAME = "repository_size_mapping";

    public static final CacheModule GERRIT_VISIBILITY_MODULE = new CacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, Long.class).maximumWeight(10000);
        }
    };

    private final Cache<String, Long> cache;

    @Inject
    RepositorySizeMappingCache(@Named(CACHE_NAME) Cache<String, Long> cache) {
        this.cache = cache;
    }

    public Long getSizeForProject(String project, String rev) {
        // Returns null on a miss and computes nothing. For example, project p and revision abc
        // read the key "p:abc".
        return cache.getIfPresent(project + ":" + rev);
    }

    public void putSizeForProject(String project, String rev, long size) {
        // Overwrites any count already stored under the same key.
        cache.put(project + ":" + rev, size);
    }
}
