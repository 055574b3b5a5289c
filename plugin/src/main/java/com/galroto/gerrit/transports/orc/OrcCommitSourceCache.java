/*
 * Keeps one ORC commit source per Gerrit project in the orc_commit_source loading cache. On a miss
 * it looks up the project's TeamForge metadata and finds the ORC tool for its TeamForge project
 * path. It then asks OrcCommitSourceProvider to make sure the source exists. A found source stays
 * cached, so ORC is asked once per project; an absent result is evicted right after it is
 * returned, so the next call tries again.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * The ORC commit source of each repository, made sure to exist once per repository.
 */
@Singleton
class OrcCommitSourceCache {
    private static final String CACHE_NAME = "orc_commit_source";

    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
            String.class, new TypeLiteral<Optional<OrcSources.OrcSource>>() {}, Loader.class);

    private final LoadingCache<String, Optional<OrcSources.OrcSource>> cache;

    @Inject
    OrcCommitSourceCache(
            @Named(CACHE_NAME) LoadingCache<String, Optional<OrcSources.OrcSource>> cache) {
        this.cache = cache;
    }

    Optional<OrcSources.OrcSource> get(String project) {
        // getUnchecked wraps any exception the loader throws in an unchecked exception; absent is
        // an ordinary value here.
        Optional<OrcSources.OrcSource> value = cache.getUnchecked(project);
        if (!value.isPresent()) {
            // Evicting a failed lookup lets a later call retry, e.g. once a tool is set up. A
            // concurrent call can still read the cached absent before it is evicted.
            cache.invalidate(project);
        }
        return value;
    }

    static class Loader extends CacheLoader<String, Optional<OrcSources.OrcSource>> {
        private final TeamForgeExtendedRepositoryDataProvider repoData;
        private final OrcToolProvider.Factory toolProviderFactory;
        private final OrcCommitSourceProvider.Factory sourceFactory;

        @Inject
        Loader(TeamForgeExtendedRepositoryDataProvider repoData,
                OrcToolProvider.Factory toolProviderFactory,
                OrcCommitSourceProvider.Factory sourceFactory) {
            this.repoData = repoData;
            this.toolProviderFactory = toolProviderFactory;
            this.sourceFactory = sourceFactory;
        }

        @Override
        public Optional<OrcSources.OrcSource> load(String project) {
            // Projects without TeamForge metadata get no source.
            Optional<TeamForgeRepoMetaData> meta = repoData.get(project);
            if (!meta.isPresent()) {
                return Optional.absent();
            }
            // The TeamForge project path, not the Gerrit project name, scopes the tool and source
            // lookups; the Gerrit name is passed on to name the source.
            String projPath = meta.get().getProjectPath();
            Optional<OrcTools.OrcTool> tool = toolProviderFactory.create(projPath).get();
            if (!tool.isPresent()) {
                return Optional.absent();
            }
            // Whatever ensure returns, present or absent, becomes the cached value, subject to the
            // eviction in get.
            return sourceFactory.create(projPath, tool.get().id, project).get();
        }
    }
}
