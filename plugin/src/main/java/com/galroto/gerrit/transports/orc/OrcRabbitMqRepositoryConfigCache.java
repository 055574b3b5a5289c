/*
 * Caches, per repository name and queue type, the optional RabbitMQ config used for Orc
 * notifications. On a miss the Loader checks that the Orc API is available and fetches TeamForge
 * repository metadata. It then builds a project key for review queues or a project-repository key
 * for git-push queues, and reads the config from the project config cache. Absent results are
 * evicted right after being returned so they are recomputed later. The two invalidate methods
 * evict entries by repository name or by config value.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class OrcRabbitMqRepositoryConfigCache {

    private static final String CACHE_NAME = "repository_orc_notification_config";
    
    /**
     * Cache key; equality covers both fields, so a review key and a git-push key for the same
     * repository are separate entries.
     */
    static class RepositoryKey {

        public final String repository;
        public final OrcEvent.QueueType type;
        
        public RepositoryKey(String repository, OrcEvent.QueueType type) {
            super();
            this.repository = repository;
            this.type = type;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(repository, type);
        }
        
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof RepositoryKey) {
                RepositoryKey other = (RepositoryKey)obj;
                return Objects.equals(repository, other.repository)
                        && Objects.equals(type, other.type);
            }
                
            return false;
        }
        
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("repository", repository)
                    .add("type", type)
                    .toString();
        }
        
    }
    
    /**
     * Registers the named cache injected into the constructor, with Loader filling misses.
     */
    public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, RepositoryKey.class, 
            new TypeLiteral<Optional<OrcRabbitMqConfig>>(){}, 
            Loader.class);
    
    private final LoadingCache<RepositoryKey, Optional<OrcRabbitMqConfig>> cache;
    

    @Inject
    OrcRabbitMqRepositoryConfigCache(
            @Named(CACHE_NAME) LoadingCache<RepositoryKey, Optional<OrcRabbitMqConfig>> cache) {
        this.cache = cache;
    }
    
    Optional<OrcRabbitMqConfig> get(RepositoryKey key) {
        Optional<OrcRabbitMqConfig> value =  
                cache.getUnchecked(key);
        
        // An absent value is not kept; if the Orc API was down, the next get runs the loader
        // again.
        if(!value.isPresent()) {
            cache.invalidate(key);
        }
        
        return value;
    }
    
    /**
     * Scans only entries currently loaded and evicts every key whose repository matches, across
     * all queue types; a null name fails fast.
     */
    void invalidate(String repoName) {
        Preconditions.checkNotNull(repoName);
        ConcurrentMap<RepositoryKey, Optional<OrcRabbitMqConfig>> mapView = cache.asMap();
        // Invalidating while iterating is allowed because the ConcurrentMap view's iterators are
        // weakly consistent.
        for(RepositoryKey key: mapView.keySet()) {
            if(repoName.equals(key.repository)) {
                cache.invalidate(key);
            }
        }
    }
    
    /**
     * Several keys may map to an equal config, so all of them are evicted; absent values are
     * skipped since they carry no config to compare.
     */
    void invalidate(OrcRabbitMqConfig config) {
        Preconditions.checkNotNull(config);
        ConcurrentMap<RepositoryKey, Optional<OrcRabbitMqConfig>> mapView = cache.asMap();
        for(Map.Entry<RepositoryKey, Optional<OrcRabbitMqConfig>> entry: mapView.entrySet()) {
            if(entry.getValue().isPresent()) {
                if(config.equals(entry.getValue().get())) {
                    cache.invalidate(entry.getKey());
                }
            }
        }
    }
    
    private static class Loader extends CacheLoader<RepositoryKey, Optional<OrcRabbitMqConfig>> {
        
        private static final Logger LOG = LoggerFactory.getLogger(Loader.class);

        private final OrcRestApi orcApi;
        private final TeamForgeExtendedRepositoryDataProvider provider;
        private final OrcRabbitMqProjectConfigCache projectCache;
        
        
        @Inject
        Loader(OrcRestApi orcApi,
                TeamForgeExtendedRepositoryDataProvider provider,
                OrcRabbitMqProjectConfigCache projectCache) {
            this.orcApi = orcApi;
            this.provider = provider;
            this.projectCache = projectCache;
        }

        
        @Override
        public Optional<OrcRabbitMqConfig> load(RepositoryKey key)
                throws Exception {
            // Returns absent without touching metadata or the project cache when Orc is
            // unreachable.
            if(!orcApi.isOrcAvailable()) {
                LOG.debug("Orchestrate API is not available");
                return Optional.absent();
            }

            Optional<TeamForgeRepoMetaData> projectData = provider.get(key.repository);
            if(!projectData.isPresent()) {
                LOG.info("Couldn't retrieve project data for given repo {}", key.repository);
                return Optional.absent();
            }
            
            // Review configs resolve at project level and git-push configs with a
            // repository-specific key; both fit this variable because ProjectRepositoryKey is a
            // ProjectKey.
            OrcToolAndSakProjectConfigEnsurer.ProjectKey configKey = null;
            
            switch(key.type) {
            case REVIEW:
                configKey = new OrcToolAndSakProjectConfigEnsurer.ProjectKey(projectData.get(),
                            key.repository, key.type);
                break;
            case GIT_PUSH:
                configKey = new OrcToolAndSakProjectConfigEnsurer.ProjectRepositoryKey(projectData.get(), 
                            key.repository, key.type);
                break;
            // Any other queue type has no config and yields absent.
            default:
                LOG.info("Unknown key type {}", key.type);
                return Optional.absent();
            }
            
            // The project cache's answer, present or absent, is returned unchanged.
            return projectCache.get(configKey);
        }
        
    }
}
