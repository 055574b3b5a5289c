/*
 * Maps repository ids to repository names in an in-memory Guava cache that has no loader, size
 * bound or expiry. The constructor fills it straight away from the SCM SOAP repository list,
 * converting each row with RepoDataToRepoNameConverter, and throws a RuntimeException when that
 * response carries an exception. add keeps each name on at most one id, which inverse needs.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableBiMap;
import com.google.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoNameCache {
  private static final Logger LOG = LoggerFactory.getLogger(RepoNameCache.class);

  private final ScmSoap scmSoap;
  private final Cache<String, String> cache;
  private final RepoDataToRepoNameConverter converter;

  @Inject
  RepoNameCache(ScmSoap scmSoap, RepoDataToRepoNameConverter converter) {
    this.scmSoap = scmSoap;
    this.converter = converter;
    this.cache = CacheBuilder.newBuilder().build();
    init();
  }

  public void add(String repoId, String repoName) {
    // Invalidate cache entry which has the same repo name to avoid key descrepency.
    invalidateEntryWithValue(repoName);
    cache.put(repoId, repoName);
  }

  public Optional<String> get(String repoId) {
    if (repoId == null) {
      // A null id gives a placeholder name rather than an absent Optional, so callers still get
      // something to display.
      LOG.error("Got null repoId parameter, therefore returning '<null repoId>' as repository name");
      return Optional.of("<null repoId>");
    }
    return Optional.fromNullable(cache.getIfPresent(repoId));
  }

  public Map<String, String> inverse() {
    // This builds a name-to-id view from a snapshot of the cache. ImmutableBiMap's build throws if
    // two ids share one name.
    return new ImmutableBiMap.Builder<String, String>().putAll(cache.asMap()).build().inverse();
  }

  private void init() {
    Response<RepositorySoapList> repos = scmSoap.getRepositoryListForExternalSystem();

    if (repos.payload().isPresent()) {
      for (RepositorySoapRow repo : repos.payload().get().getDataRows()) {
        String repoName = converter.apply(repo);
        cache.put(repo.getId(), repoName);
      }
    } else if (repos.exception().isPresent()) {
      throw new RuntimeException("Cannot fetch list of repositories for external"
          + " system ID.", repos.exception().get().get());
    }
  }

  private void invalidateEntryWithValue(String repoName) {
    // containsValue lets a new name skip the loop, and the loop stops at the first id that holds
    // the name.
    if (cache.asMap().containsValue(repoName)) {
      for (Map.Entry<String, String> entry : cache.asMap().entrySet()) {
        if (entry.getValue().equals(repoName)) {
          cache.invalidate(entry.getKey());
          // At some point, for any key, there will be only one entry with that value.
          return;
        }
      }
    }
  }
}
