/*
 * Caches repository data by repository id in the Gerrit-visible cache repository_data, loading
 * each miss from RepositoryDataProvider and storing the returned Response as is, so an absent
 * payload or an exception is cached too until invalidate or invalidateAll removes it. The class
 * also serves as the CachedRepoDataProvider implementation.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.providers.RepositoryDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
class RepoDataCache extends AbstractResponseCache<String, RepositoryData>
    implements CachedRepoDataProvider {
  private static final String CACHE_NAME = "repository_data";

  /**
   * Ties the cache name, the String key type, the Response value type and the loader class
   * together; the same name injects the cache below.
   */
  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Response<RepositoryData>>() {},
          RepositoryDataCacheLoader.class);

  @Inject
  RepoDataCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<RepositoryData>> cache) {
    super(RepoDataCache.class, cache);
  }

  @Override
  public void invalidate(String repoId) {
    cache.invalidate(repoId);
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class RepositoryDataCacheLoader extends CacheLoader<String, Response<RepositoryData>> {
    private final RepositoryDataProvider repoDataProvider;

    @Inject
    RepositoryDataCacheLoader(RepositoryDataProvider repoDataProvider) {
      this.repoDataProvider = repoDataProvider;
    }

    @Override
    public Response<RepositoryData> load(String key) throws Exception {
      return repoDataProvider.get(key);
    }
  }
}
