/*
 * Resolves the RabbitMQ transport for an event in two cached steps. The event's project name and
 * queue type are looked up in the repository config cache to get an OrcRabbitMqConfig. That config
 * is then the key of a second cache, whose loader builds a transport through the assisted factory.
 * Absent results are returned but evicted at once, so a miss is retried on the next call instead
 * of being kept.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

public class OrcNotificationConfig {

    private static final String CACHE_NAME = "orc_notification_transport";
    
    public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, 
            OrcRabbitMqConfig.class, 
            new TypeLiteral<Optional<OrcRabbitMqTransport>>(){}, 
            OrcNotificationTransportLoader.class);
    
    private final OrcRabbitMqRepositoryConfigCache configCache;
    
    private final LoadingCache<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> cache;

    @Inject
    OrcNotificationConfig(
            OrcRabbitMqRepositoryConfigCache configCache,
            @Named(CACHE_NAME) LoadingCache<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> cache) {
        this.configCache = configCache;
        this.cache = cache;
    }

    public Optional<OrcRabbitMqTransport> get(OrcEvent event) {
        Optional<OrcRabbitMqConfig> queueConfig = configCache.get(
                new OrcRabbitMqRepositoryConfigCache.RepositoryKey(event.getProjectName(), event.getQueueType()));
        
        // No config for this project and queue type means nothing is sent.
        if(!queueConfig.isPresent()) {
            return Optional.absent();
        }
        
        Optional<OrcRabbitMqTransport> transport = 
                cache.getUnchecked(queueConfig.get());
        
        // Drop the absent entry so a later event asks the factory again.
        if(!transport.isPresent()) {
            cache.invalidate(queueConfig.get());
        }
        return transport;
    }
    
    static class OrcNotificationTransportLoader 
        extends CacheLoader<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> {

        private final OrcRabbitMqTransport.Factory transportFactory;
        

        @Inject
        public OrcNotificationTransportLoader(OrcRabbitMqTransport.Factory transportFactory) {
            this.transportFactory = transportFactory;
        }


        @Override
        public Optional<OrcRabbitMqTransport> load(OrcRabbitMqConfig input) throws Exception {
            // Guava loading caches reject null from a loader, so a null transport becomes absent
            // instead.
            return Optional.<OrcRabbitMqTransport>fromNullable(transportFactory.create(input));
        }
    }
    

}
