/*
 * Lookup and invalidation of repository data by id. The module binding points it at RepoDataCache.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;

public interface CachedRepoDataProvider {
  Response<RepositoryData> get(String repoId);
  void invalidate(String repoId);
  void invalidateAll();
}
