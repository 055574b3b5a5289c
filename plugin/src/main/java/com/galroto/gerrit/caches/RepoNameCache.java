/*
 * Keeps an in-memory map from repository id to repository name, filled once at construction from
 * the repository list for the external system and then kept up to date through add. add keeps each
 * name on a single id, which inverse needs to turn the map into a name-to-id view.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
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
    // init runs inside the constructor, so a fetch that carries an exception aborts construction
    // with a RuntimeException; a response with neither payload nor exception leaves the cache
    // empty.
    init();
  }

  public void add(String repoId, String repoName) {
    // Removing another id that holds this name first keeps names unique; with r1→a, add(r2, a)
    // leaves only r2→a.
    invalidateEntryWithValue(repoName);
    cache.put(repoId, repoName);
  }

  public Optional<String> get(String repoId) {
    if (repoId == null) {
      LOG.error(
          "Got null repoId parameter, therefore returning '<null repoId>' as repository name");
      // A null id yields a placeholder name rather than an absent result.
      return Optional.of("<null repoId>");
    }
    return Optional.fromNullable(cache.getIfPresent(repoId));
  }

  public Map<String, String> inverse() {
    // ImmutableBiMap rejects duplicate values, so this view needs each name to sit on a single id.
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
      throw new RuntimeException(
          "Cannot fetch list of repositories for external system ID.",
          repos.exception().get().get());
    }
  }

  private void invalidateEntryWithValue(String repoName) {
    if (cache.asMap().containsValue(repoName)) {
      for (Map.Entry<String, String> entry : cache.asMap().entrySet()) {
        if (entry.getValue().equals(repoName)) {
          cache.invalidate(entry.getKey());
          return;
        }
      }
    }
  }
}
