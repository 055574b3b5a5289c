/*
 * Keeps one retry delay handler per replica id, created on first request with the configured
 * maximum delay. Invalidating an id drops its handler, so the next get starts again at the initial
 * delay.
 */
package com.galroto.gerrit.replication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ReplicationRetryDelayHandlersCache {

  private final LoadingCache<String, ReplicationRetryDelayHandler> cache;

  @Inject
  ReplicationRetryDelayHandlersCache(Loader loader) {
    cache = CacheBuilder.newBuilder().build(loader);
  }

  public ReplicationRetryDelayHandler get(String replicaId) {
    return cache.getUnchecked(replicaId);
  }

  public void invalidate(String replicaId) {
    // Discarding a handler has the same effect as a reset for that replica, because the next get
    // builds a new one.
    cache.invalidate(replicaId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, ReplicationRetryDelayHandler> {

    private final int replicationRetry;

    @Inject
    Loader(ReplicationSettings settings) {
      // The retry setting is read once here, in minutes, so every handler this loader creates uses
      // that value.
      this.replicationRetry = (int) settings.getReplicationRetry();
    }

    @Override
    public ReplicationRetryDelayHandler load(String replicaId) throws Exception {
      return new ReplicationRetryDelayHandler(replicationRetry);
    }
  }
}
