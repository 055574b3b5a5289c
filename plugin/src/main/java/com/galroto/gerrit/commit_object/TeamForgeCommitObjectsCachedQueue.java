/*
 * Persistent H2-backed queue of pending UpdateCommitSpecification entries, stored under the cache
 * name tf_co_persistent_queue with String keys. Work is drained through QueueFlusher, which
 * empties the whole cache in one step and passes that snapshot to a subclass.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.PluginH2CacheContainer;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeCommitObjectsCachedQueue extends PluginH2CacheContainer<TeamForgeCommitObjectHandler.UpdateCommitSpecification> {
    
    final static String CACHE_NAME = "tf_co_persistent_queue"; 
    
    /**
     * Inner, non-static class, so instances are created as queue.new QueueFlusher() and drain
     * their enclosing queue.
     */
    public abstract class QueueFlusher implements Runnable {
        @Override
        public void run() {
            // Reading and invalidating in one call hands each stored entry to a single flush run;
            // anything to retry has to be added back explicitly.
            flushQueue(getAllAndInvalidate());
        }
        
        protected abstract void flushQueue(ImmutableList<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitsToUpdate);
    }
    
    /**
     * Registers the cache name with String keys and UpdateCommitSpecification values for Gerrit's
     * persistent cache setup.
     */
    public static final GerritVisiblePersistentCacheModule MODULE = new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, TeamForgeCommitObjectHandler.UpdateCommitSpecification.class);
        }
    };
        
    @Inject
    TeamForgeCommitObjectsCachedQueue(PersistentCacheInitializer cacheInitializer) {
        super(cacheInitializer, CACHE_NAME, TeamForgeCommitObjectHandler.UpdateCommitSpecification.class);
    }
    
    public static PluginCacheInitializer.PluginCacheModule module() {
        // Registers the same cache name and value type with the plugin cache initializer, passing
        // Integer.MAX_VALUE as the numeric setting.
        return PluginH2CacheContainer.module(TeamForgeCommitObjectHandler.UpdateCommitSpecification.class, CACHE_NAME, Integer.MAX_VALUE);
    }
}
