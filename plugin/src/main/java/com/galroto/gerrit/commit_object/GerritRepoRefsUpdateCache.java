/*
 * Guava cache that marks project and commit pairs as processed. The presence of a key is the whole
 * information; the stored value is always TRUE. An evicted entry reads as absent, so that commit
 * is simply handled again.
 */
package com.galroto.gerrit.commit_object;

import com.google.common.cache.Cache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.List;

/**
 * Commits of each project for which a TeamForge commit object was already created, so that a
 * later push does not walk or send them again.
 */
@Singleton
public class GerritRepoRefsUpdateCache {
    private static final String CACHE_NAME = "gerrit_repo_refs_update";

    public static final CacheModule MODULE = new CacheModule() {
        @Override
        protected void configure() {
            // The weight bound is set here, and Gerrit builds the cache under CACHE_NAME, which
            // matches the @Named injection below.
            cache(CACHE_NAME, String.class, Boolean.class).maximumWeight(100000);
        }
    };

    private final Cache<String, Boolean> cache;

    @Inject
    GerritRepoRefsUpdateCache(@Named(CACHE_NAME) Cache<String, Boolean> cache) {
        this.cache = cache;
    }

    public boolean contains(String project, String sha1) {
        return cache.getIfPresent(key(project, sha1)) != null;
    }

    public void add(String project, String sha1) {
        cache.put(key(project, sha1), Boolean.TRUE);
    }

    public void addAll(String project, List<String> sha1s) {
        for (String sha1 : sha1s) {
            add(project, sha1);
        }
    }

    /**
     * This key format is shared with GerritRepoValidateCache. For example, project tools with sha1
     * abc gives "tools:abc".
     */
    static String key(String project, String sha1) {
        return project + ":" + sha1;
    }
}
