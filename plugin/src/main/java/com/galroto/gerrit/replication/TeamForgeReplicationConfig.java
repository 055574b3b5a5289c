/*
 * Supplies the replication plugin with destinations taken from TeamForge, delegating to a
 * TeamForgeDestinationCache that exists only after startup has supplied a work queue. Before
 * startup, getDestinations returns an empty list, get returns absent, invalidate does nothing and
 * isEmpty is false. shutdown invalidates every cached destination, and the cache's removal
 * listener shuts each one down. Timeouts and the force-update flag are read from
 * ReplicationSettings.
 */
package com.galroto.gerrit.replication;

import com.google.common.base.Optional;
import com.google.gerrit.server.git.WorkQueue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.Destination;
import com.googlesource.gerrit.plugins.replication.ReplicationConfig;

import java.util.Collections;
import java.util.List;

/**
 * Replication configuration whose destinations come from TeamForge.
 */
@Singleton
class TeamForgeReplicationConfig implements ReplicationConfig {
  private final ReplicationSettings replicationSettings;
  private final TeamForgeDestinationCache.Factory destinationCacheFactory;
  /**
   * Null until startup runs; the null checks below handle calls made before startup.
   */
  private TeamForgeDestinationCache destinationCache;

  @Inject
  TeamForgeReplicationConfig(ReplicationSettings replicationSettings,
      TeamForgeDestinationCache.Factory destinationCacheFactory) {
    this.replicationSettings = replicationSettings;
    this.destinationCacheFactory = destinationCacheFactory;
  }

  // Interface methods

  @Override
  public synchronized List<Destination> getDestinations(FilterType filter) {
    // The filter argument is not consulted; every cached destination is returned for any filter
    // type.
    if (destinationCache != null) {
      return destinationCache.getAll();
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isDefaultForceUpdate() {
    return replicationSettings.getDefaultForceUpdate();
  }

  @Override
  public boolean isEmpty() {
    // Returns false before startup, since the null check fails first.
    return destinationCache != null && destinationCache.isEmpty();
  }

  @Override
  public boolean isReplicateAllOnPluginStart() {
    return true;
  }

  @Override
  public int shutdown() {
    if (destinationCache != null) {
      destinationCache.invalidateAll();
    }
    return 0;
  }

  @Override
  public void startup(WorkQueue queue) {
    // Each call builds a new cache bound to the given queue and replaces the current one.
    this.destinationCache = this.destinationCacheFactory.create(queue);
  }

  @Override
  public int getPushTimeout() {
    return replicationSettings.getPushTimeout();
  }

  @Override
  public int getSshCommandTimeout() {
    return replicationSettings.getSshCommandTimeout();
  }

  @Override
  public int getSshConnectionTimeout() {
    return replicationSettings.getSshConnectionTimeout();
  }

  // Own methods

  void invalidate(String replicaId) {
    if (destinationCache != null) {
      destinationCache.invalidate(replicaId);
    }
  }

  Optional<TeamForgeDestination> get(String replicaId) {
    if (destinationCache != null) {
      return destinationCache.get(replicaId);
    }
    return Optional.absent();
  }
}
