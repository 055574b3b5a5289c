/*
 * Memoises the outcome of ensuring an ORC tool and source for a key. On a miss, the Loader builds
 * the config through a new OrcToolAndSakProjectConfigEnsurer. The cache is registered with Gerrit
 * through MODULE and injected by name. get is the only entry point, and it drops absent results
 * right after reading them, so only configs that were found stay cached.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * The RabbitMQ config of each TeamForge project (or repository, for git-push) and queue type.
 * Absent results are not kept, so a later event asks ORC again.
 */
@Singleton
class OrcRabbitMqProjectConfigCache {
    private static final String CACHE_NAME = "project_orc_notification_config";

    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
            OrcToolAndSakProjectConfigEnsurer.ProjectKey.class,
            new TypeLiteral<Optional<OrcRabbitMqConfig>>() {}, Loader.class);

    private final LoadingCache<OrcToolAndSakProjectConfigEnsurer.ProjectKey,
            Optional<OrcRabbitMqConfig>> cache;

    @Inject
    OrcRabbitMqProjectConfigCache(@Named(CACHE_NAME) LoadingCache<
            OrcToolAndSakProjectConfigEnsurer.ProjectKey, Optional<OrcRabbitMqConfig>> cache) {
        this.cache = cache;
    }

    /**
     * An absent value is still returned to the caller, but it is invalidated, so the next get for
     * an equal key runs the loader and its REST calls again. If the loader throws, getUnchecked
     * surfaces the error as Guava's UncheckedExecutionException.
     */
    Optional<OrcRabbitMqConfig> get(OrcToolAndSakProjectConfigEnsurer.ProjectKey key) {
        Optional<OrcRabbitMqConfig> value = cache.getUnchecked(key);
        if (!value.isPresent()) {
            cache.invalidate(key);
        }
        return value;
    }

    static class Loader extends
            CacheLoader<OrcToolAndSakProjectConfigEnsurer.ProjectKey, Optional<OrcRabbitMqConfig>> {
        private final OrcToolAndSakProjectConfigEnsurer.Factory ensurerFactory;

        @Inject
        Loader(OrcToolAndSakProjectConfigEnsurer.Factory ensurerFactory) {
            this.ensurerFactory = ensurerFactory;
        }

        @Override
        public Optional<OrcRabbitMqConfig> load(OrcToolAndSakProjectConfigEnsurer.ProjectKey key) {
            // Creates a new ensurer for every load, bound to the key instance that missed.
            return ensurerFactory.create(key).get();
        }
    }
}
