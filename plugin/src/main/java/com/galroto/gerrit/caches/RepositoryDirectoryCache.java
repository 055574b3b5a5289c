/*
 * Caches a repository directory per key in the Gerrit-visible cache repository_directory,
 * converting the key to repository data through GerritProjectToRepositoryDataConverter on a miss.
 * The loader keeps only the directory from that data and passes an exception or an absent result
 * through as a response of the same kind. update lets callers store a directory they already hold,
 * with no load.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class RepositoryDirectoryCache extends AbstractResponseCache<String, String> {
  private static final String CACHE_NAME = "repository_directory";

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Response<String>>() {},
          RepositoryDirectoryCacheLoader.class);

  @Inject
  RepositoryDirectoryCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<String>> cache) {
    super(RepositoryDirectoryCache.class, cache);
  }

  public void update(String repoName, RepositoryData repoData) {
    String repoDir = repoData.getRepositoryDirectory();
    // Overwrites any cached entry, including a cached absent or exception response, with a present
    // directory.
    cache.put(repoName, new Response<>(Optional.of(repoDir)));
  }

  static class RepositoryDirectoryCacheLoader extends CacheLoader<String, Response<String>> {
    private final GerritProjectToRepositoryDataConverter projNameToRepoDataConverter;

    @Inject
    RepositoryDirectoryCacheLoader(
        GerritProjectToRepositoryDataConverter projNameToRepoDataConverter) {
      this.projNameToRepoDataConverter = projNameToRepoDataConverter;
    }

    @Override
    public Response<String> load(String key) throws Exception {
      // Three outcomes: a payload becomes its directory, an exception stays an exception response,
      // and anything else becomes an absent response.
      Response<RepositoryData> response = projNameToRepoDataConverter.convert(key);
      if (response.payload().isPresent()) {
        return new Response<String>(Optional.of(response.payload().get().getRepositoryDirectory()));
      } else if (response.exception().isPresent()) {
        return new Response<String>(response.exception().get());
      } else {
        return new Response<String>(Optional.<String>absent());
      }
    }
  }
}
