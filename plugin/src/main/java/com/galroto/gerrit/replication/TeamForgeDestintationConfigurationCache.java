/*
 * Caches one destination configuration per TeamForge replica id, fetching replica data over SOAP
 * on a miss. fill asks TeamForge for the replica list and loads each id through get, so the key
 * set follows that list. get evicts absent results at once, so a failed lookup is tried again on
 * the next call. Loading a replica also makes sure its SSH host key is recorded in
 * TeamForgeBasedHostKeyRepo, and a replica whose key cannot be obtained is treated as absent.
 * invalidate and invalidateAll also clear related per-replica caches, and Cleaner takes each
 * removed configuration out of ReplicationRefreshQueue.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapRow;
import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains TeamForge-based destination configurations cache. Configurations
 * are constructed from TeamForge replica list.
 */
@Singleton
public class TeamForgeDestintationConfigurationCache {
  private final static Logger LOG = LoggerFactory.getLogger(TeamForgeDestintationConfigurationCache.class);

  private final ScmSoap scm;
  private final TeamForgeReplicationConfig replicationConfig;
  private final TeamForgeReplicationConfigurationCache replicationConfigCache;
  private final ReplicationRetryDelayHandlersCache delayHandlersCache;
  private final LoadingCache<String, Optional<TeamForgeDestinationConfiguration>> cache;

  @Inject
  TeamForgeDestintationConfigurationCache(ScmSoap scm, Loader loader,
      Cleaner cleaner,
      TeamForgeReplicationConfig replicationConfig,
      TeamForgeReplicationConfigurationCache replicationConfigCache,
      ReplicationRetryDelayHandlersCache delayHandlersCache) {
    this.scm = scm;
    this.replicationConfig = replicationConfig;
    this.replicationConfigCache = replicationConfigCache;
    this.delayHandlersCache = delayHandlersCache;
    // Cleaner runs for each entry dropped by invalidate, invalidateAll or the eviction in get.
    this.cache = CacheBuilder.<String, Optional<TeamForgeDestinationConfiguration>> newBuilder().removalListener(cleaner).build(loader);
  }

  public synchronized Optional<TeamForgeDestinationConfiguration> get(String replicaId) {
    Optional<TeamForgeDestinationConfiguration> value = cache.getUnchecked(replicaId);
    if (!value.isPresent()) {
      // Evicting the absent value means a replica that was missing or had no obtainable host key
      // is loaded again next time rather than staying cached as absent.
      cache.invalidate(replicaId);
    }
    return value;
  }

  public synchronized Optional<TeamForgeDestinationConfiguration> getIfPresent(String replicaId) {
    Optional<TeamForgeDestinationConfiguration> value = cache.getIfPresent(replicaId);
    // Never triggers a load or SOAP call; an id that was never loaded returns absent, the same as
    // a missing replica.
    if (value == null) {
      return Optional.absent();
    }
    return value;
  }

  public synchronized Iterable<TeamForgeDestinationConfiguration> getAll() {
    return Optionals.getValues(cache.asMap().values());
  }

  public void refresh() {
    invalidateAll();
    fill();
  }

  public void invalidate(String replicaId) {
    // The dependent caches are cleared before this one; clearing replicationConfig also drops the
    // live destination for this replica, which invalidateAll does not do.
    replicationConfigCache.invalidate(replicaId);
    replicationConfig.invalidate(replicaId);
    delayHandlersCache.invalidate(replicaId);
    cache.invalidate(replicaId);
  }

  public synchronized Set<String> getAllReplicaIds() {
    // Returns the cache map's live key view, not a copy; it changes as entries load or are
    // evicted, and the lock covers only obtaining the view, not iterating it.
    return cache.asMap().keySet();
  }

  synchronized Set<Map.Entry<String, Optional<TeamForgeDestinationConfiguration>>> getAllEntries() {
    return cache.asMap().entrySet();
  }

  /**
   * Clears the dependent caches and this one, then reloads the replica list.
   */
  void invalidateAll() {
    replicationConfigCache.invalidateAll();
    delayHandlersCache.invalidateAll();
    cache.invalidateAll();
    // fill runs straight after clearing, so a failed replica-list call leaves this cache empty.
    fill();
  }

  void fill() {
    Response<ReplicaServerSoapList> replicas = scm.getReplicaListForExternalSystem();
    if (!replicas.payload().isPresent()) {
      // On failure the cache keeps whatever it already holds; no entry is removed here.
      Response.logError(LOG, replicas, "Cannot get list of replicas");
      return;
    }
    for (ReplicaServerSoapRow row : replicas.payload().get().getDataRows()) {
      // Going through get rather than the cache directly means rows that fail to load are evicted
      // instead of cached as absent.
      this.get(row.getId());
    }
  }

  private static class Loader extends
      CacheLoader<String, Optional<TeamForgeDestinationConfiguration>> {
    private final ScmSoap scm;
    private final TeamForgeBasedHostKeyRepo hostKeyRepo;
    private final ReplicationSlaveSshHostKeyCache hostKeyCache;
    private final TeamForgeDestinationConfiguration.Factory dstConfigFactory;

    @Inject
    Loader(ScmSoap scm, TeamForgeBasedHostKeyRepo hostKeyRepo,
        ReplicationSlaveSshHostKeyCache hostKeyCache,
        TeamForgeDestinationConfiguration.Factory dstConfigFactory) {
      this.scm = scm;
      this.hostKeyRepo = hostKeyRepo;
      this.hostKeyCache = hostKeyCache;
      this.dstConfigFactory = dstConfigFactory;
    }

    @Override
    public Optional<TeamForgeDestinationConfiguration> load(String replicaId)
        throws Exception {
      Response<ReplicaDataSoapDO> replicaData = scm.getReplicaData(replicaId);
      if (!replicaData.payload().isPresent()) {
        // A missing replica record yields absent without logging here; get then evicts it.
        return Optional.absent();
      }
      ReplicaDataSoapDO replica = replicaData.payload().get();
      // The host key is fetched only when the repository lacks an entry for the replica, and the
      // fetched key is added, so later loads skip the fetch.
      if (!hostKeyRepo.hasEntry(replica)) {
        Optional<TeamForgeBasedHostKeyRepo.SshHostKey> sshHostKey = hostKeyCache.get(replica);
        if (!sshHostKey.isPresent()) {
          LOG.error("Cannot obtain SSH key for replica {}. " +
              "Will exclude it from destination list.", replicaId);
          return Optional.absent();
        }
        hostKeyRepo.add(sshHostKey.get());
      }
      return Optional.of(dstConfigFactory.create(replica));
    }

  }

  private static class Cleaner implements
      RemovalListener<String, Optional<TeamForgeDestinationConfiguration>> {
    private final ReplicationRefreshQueue refreshQueue;

    @Inject
    Cleaner(ReplicationRefreshQueue refreshQueue) {
      this.refreshQueue = refreshQueue;
    }

    @Override
    public void onRemoval(
        RemovalNotification<String, Optional<TeamForgeDestinationConfiguration>> entry) {
      // Absent entries carry no configuration, so only present ones are removed from the refresh
      // queue.
      if (entry.getValue().isPresent()) {
        TeamForgeDestinationConfiguration dst = entry.getValue().get();
        refreshQueue.remove(dst);
      }
    }
  }
}
