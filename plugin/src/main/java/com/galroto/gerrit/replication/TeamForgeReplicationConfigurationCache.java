/*
 * Caches each replica's replication configuration in a Guava LoadingCache, keyed by replica id,
 * with no size or expiry limit. On a miss, Loader asks ScmSoap for the replica's repository list
 * and sorts every row by status into three buckets. PENDING_REMOVAL rows are kept by name and
 * PREPARING rows by id. All other rows count as active and are kept by name, together with the
 * names from that repository's project hierarchy. When the SOAP response has no payload, an absent
 * Optional is cached. Both refresh and invalidate only drop the entry, so the next get reloads it.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapRow;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.providers.ProjectHierarchyProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton cache holding the replication configuration of each TeamForge
 * replica, keyed by replica id. Entries are loaded from the list of
 * repositories replicated to that replica.
 */
@Singleton
public class TeamForgeReplicationConfigurationCache {
  /**
   * Values are Optional so that a failed load is stored as absent instead of throwing, and the
   * builder sets no eviction, so an entry stays until it is invalidated.
   */
  private final LoadingCache<String, Optional<ReplicationConfiguration>> cache;

  @Inject
  TeamForgeReplicationConfigurationCache(final Loader loader) {
    this.cache = CacheBuilder
                   .newBuilder()
                   .build(loader);
  }

  /**
   * On a miss, getUnchecked runs Loader.load synchronously, and any exception thrown by load
   * reaches the caller wrapped in Guava's unchecked execution exception.
   */
  public Optional<ReplicationConfiguration> get(final String replicaId) {
    return this.cache.getUnchecked(replicaId);
  }

  /**
   * Does not reload eagerly: it drops the entry exactly as invalidate does, and the reload happens
   * on the next get.
   */
  public void refresh(final String replicaId) {
    this.cache.invalidate(replicaId);
  }

  public void invalidate(final String replicaId) {
    this.cache.invalidate(replicaId);
  }

  public void invalidateAll() {
    this.cache.invalidateAll();
  }

  /**
   * Mutable per-replica state shared by every caller of get for that replica id; changes made
   * through it persist in the cached instance until that entry is invalidated.
   */
  public static class ReplicationConfiguration {
    private final Stack<String> pendingAddById = new Stack<>();
    private final Collection<String> activeByName;  // all names of projects, attached to active repositories
    private final Stack<String> pendingRemovalByName = new Stack<>();

    private ReplicationConfiguration(final Collection<String> activeRepositories,
                                     final Collection<String> pendingAddRepositories,
                                     final Collection<String> pendingRemovalRepositories) {
      // Wraps the loader's HashSet directly instead of copying it, so that set becomes the backing
      // store and each single add or remove is synchronized.
      this.activeByName = Collections.synchronizedCollection(activeRepositories);
      this.pendingAddById.addAll(pendingAddRepositories);
      this.pendingRemovalByName.addAll(pendingRemovalRepositories);
    }

    public Collection<String> getActiveByName() {
      // Returns a copy, so a caller's snapshot is not changed by later addActiveByName or
      // removeFromActiveByName calls.
      return ImmutableSet.copyOf(this.activeByName);
    }

    /**
     * Returned live, so popping or pushing here changes the cached configuration; Stack is a
     * Vector, so each individual push or pop is synchronized.
     */
    public Stack<String> getPendingAddById() {
      return this.pendingAddById;
    }

    public Stack<String> getPendingRemovalByName() {
      return this.pendingRemovalByName;
    }

    public void addActiveByName(final String repoName) {
      this.activeByName.add(repoName);
    }

    public void removeFromActiveByName(final String repoName) {
      this.activeByName.remove(repoName);
    }

  }

  private static class Loader extends CacheLoader<String, Optional<ReplicationConfiguration>> {
    private static final Logger LOG = LoggerFactory.getLogger(Loader.class);

    private final ScmSoap scm;
    private final RepoNameCache repoNameCache;
    private final ProjectHierarchyProvider hierarchyProvider;

    @Inject
    Loader(final ScmSoap scm,
           final RepoNameCache repoNameCache,
           final ProjectHierarchyProvider hierarchyProvider) {
      this.scm = scm;
      this.repoNameCache = repoNameCache;
      this.hierarchyProvider = hierarchyProvider;
    }

    @Override
    public Optional<ReplicationConfiguration> load(final String replicaId) throws Exception {
       final Response<ReplicaRepositorySoapList> replicaRepos =
          this.scm.getReplicaRepositoryList(replicaId);
       // No payload means the replica list could not be fetched; the absent result is cached like
       // any other value.
       if (!replicaRepos.payload().isPresent()) {
          Response.logInfo(LOG, replicaRepos,
              "Cannot get list of replicated repositories for replica: {}", replicaId);
          return Optional.absent();
       }
       // HashSets collapse duplicates, for example a project name reached through the hierarchies
       // of two active repositories.
       final Set<String> activeByName = new HashSet<>();
       final Set<String> prepareAddById = new HashSet<>();
       final Set<String> prepareRemoveByName = new HashSet<>();
       for (ReplicaRepositorySoapRow repo : replicaRepos.payload().get().getDataRows()) {
         final String repoId = repo.getRepositoryId();
         // The constant is on the left, so a row with a null status falls through to the active
         // branch rather than throwing.
         if ("PENDING_REMOVAL".equals(repo.getStatus())) {
            final Optional<String> repoName = repoNameCache.get(repoId);
            // A removal row whose name cannot be resolved is dropped with a warning and ends up in
            // none of the three buckets.
            if (!repoName.isPresent()) {
              LOG.warn("Cannot get name for 'pending remove' repository: {}", repoId);
              continue;
            }
            prepareRemoveByName.add(repoName.get());
         } else if ("PREPARING".equals(repo.getStatus())) {
            // Preparing rows are kept by id, with no name lookup, because they are stored under
            // their id.
            prepareAddById.add(repoId);
         } else {
            final Optional<String> repoName = repoNameCache.get(repoId);
            if (!repoName.isPresent()) {
               LOG.warn("Cannot get name for 'active' repository: {}", repoId);
               continue;
            }
            // If the hierarchy holds projects A and B and the repository's name is C, the active
            // set gains A, B and C.
            final List<Project.NameKey> hierarchy = hierarchyProvider.getByRepoId(repo.getRepositoryId());
            for (Project.NameKey proj : hierarchy) {
              activeByName.add(proj.get());
            }
            activeByName.add(repoName.get());
         }
       }
       return Optional.of(new ReplicationConfiguration(activeByName, prepareAddById, prepareRemoveByName));
    }
  }
}
