/*
 * Marks project and commit pairs in its own Guava cache: addAll records accepted commits, contains
 * tests for them, and invalidate or invalidateAll drops them once they are handled. Keys come from
 * GerritRepoRefsUpdateCache.key, so both caches share one key format, and changing it there
 * changes the lookups here as well.
 */
package com.galroto.gerrit.commit_object;

import com.google.common.cache.Cache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.List;

/**
 * Commits of each project that TeamForge accepted when they were pushed; only those get a commit
 * object once their ref is updated.
 */
@Singleton
public class GerritRepoValidateCache {
    private static final String CACHE_NAME = "gerrit_repo_validate";

    public static final CacheModule MODULE = new CacheModule() {
        @Override
        protected void configure() {
            // Registered under CACHE_NAME so that the @Named constructor receives this cache and
            // not the refs-update one.
            cache(CACHE_NAME, String.class, Boolean.class).maximumWeight(100000);
        }
    };

    private final Cache<String, Boolean> cache;

    @Inject
    GerritRepoValidateCache(@Named(CACHE_NAME) Cache<String, Boolean> cache) {
        this.cache = cache;
    }

    public boolean contains(String project, String sha1) {
        return cache.getIfPresent(GerritRepoRefsUpdateCache.key(project, sha1)) != null;
    }

    /**
     * Invalidating an absent key does nothing, so dropping a commit that was never added has no
     * effect.
     */
    public void invalidate(String project, String sha1) {
        cache.invalidate(GerritRepoRefsUpdateCache.key(project, sha1));
    }

    public void invalidateAll(String project, List<String> sha1s) {
        for (String sha1 : sha1s) {
            invalidate(project, sha1);
        }
    }

    public void addAll(String project, List<String> sha1s) {
        for (String sha1 : sha1s) {
            cache.put(GerritRepoRefsUpdateCache.key(project, sha1), Boolean.TRUE);
        }
    }
}
