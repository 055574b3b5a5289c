/*
 * Keeps one live replication destination per replica id, built lazily from the destination
 * configuration cache and started on the work queue given when this cache is created. A lookup
 * goes through Loader, which asks TeamForgeDestintationConfigurationCache for the configuration,
 * wraps it with TeamForgeDestination.Factory and starts it; a missing configuration is cached as
 * an absent value. When an entry is invalidated, Cleaner shuts down the destination it held.
 * getAll first loads every configuration currently known, then returns destinations from all
 * cached entries.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.Optionals;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.gerrit.server.git.WorkQueue;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.googlesource.gerrit.plugins.replication.Destination;

import java.util.List;

/**
 * Contains TeamForge-based destinations cache. Destinations are constructed
 * from the cached TeamForge destination configurations and started on the
 * given work queue. Removed destinations are shut down.
 */
public class TeamForgeDestinationCache {
  public static interface Factory {
    TeamForgeDestinationCache create(WorkQueue queue);
  }

  private final TeamForgeDestintationConfigurationCache destinationsCache;
  private final LoadingCache<String, Optional<TeamForgeDestination>> cache;

  @Inject
  TeamForgeDestinationCache(Cleaner cleaner, LoaderFactory loaderFactory,
      TeamForgeDestintationConfigurationCache destinationsCache,
      @Assisted WorkQueue queue) {
    this.destinationsCache = destinationsCache;
    Loader loader = loaderFactory.create(queue);
    // The removal listener fires on invalidate and invalidateAll, so a destination is shut down
    // before a later access rebuilds and restarts a new one for the same id.
    this.cache = CacheBuilder.<String, Optional<TeamForgeDestination>> newBuilder().removalListener(cleaner).build(loader);
  }

  Optional<TeamForgeDestination> get(String replicaId) {
    // getUnchecked wraps any loader exception in an unchecked exception; an absent result is
    // stored like any other value and stays until invalidated.
    return cache.getUnchecked(replicaId);
  }

  List<Destination> getAll() {
    Iterable<TeamForgeDestinationConfiguration> destinations = destinationsCache.getAll();
    for (TeamForgeDestinationConfiguration destination : destinations) {
      load(destination.getReplicaId());
    }
    // The list is a new copy built from every cached entry, not only the ids loaded in this call,
    // so entries loaded earlier for other ids are included too.
    return Lists.<Destination> newArrayList(Optionals.getValues(cache.asMap().values()));
  }

  void invalidate(String replicaId) {
    cache.invalidate(replicaId);
  }

  void invalidateAll() {
    cache.invalidateAll();
  }

  boolean isEmpty() {
    // Counts absent entries as well, so this is true only when nothing at all has been loaded.
    return cache.asMap().isEmpty();
  }

  private void load(String replicaId) {
    cache.getUnchecked(replicaId);
  }

  public static class Loader extends CacheLoader<String, Optional<TeamForgeDestination>> {
    private final WorkQueue queue;
    private final TeamForgeDestination.Factory destinationFactory;
    private final TeamForgeDestintationConfigurationCache destinationsCache;

    @Inject
    Loader(TeamForgeDestination.Factory destinationFactory,
        TeamForgeDestintationConfigurationCache destinationsCache,
        @Assisted WorkQueue queue) {
      this.queue = queue;
      this.destinationsCache = destinationsCache;
      this.destinationFactory = destinationFactory;
    }

    @Override
    public Optional<TeamForgeDestination> load(String replicaId) throws Exception {
      Optional<TeamForgeDestinationConfiguration> dst = destinationsCache.get(replicaId);
      if (!dst.isPresent()) {
        // Returning absent instead of throwing caches the miss, so repeated lookups for this id do
        // not reach the configuration cache until the entry is invalidated.
        return Optional.absent();
      }
      TeamForgeDestination destination = destinationFactory.create(dst.get());
      // The destination is started before it is cached, so every present value handed out is
      // already running on the queue; Cleaner is what stops it.
      destination.start(queue);
      return Optional.of(destination);
    }
  }

  public static interface LoaderFactory {
    Loader create(WorkQueue queue);
  }

  private static class Cleaner implements
      RemovalListener<String, Optional<TeamForgeDestination>> {
    public void onRemoval(
        RemovalNotification<String, Optional<TeamForgeDestination>> entry) {
      Optional<TeamForgeDestination> value = entry.getValue();
      if (value.isPresent()) {
        // Absent entries hold no destination, so only present ones are shut down.
        value.get().shutdown();
      }
    }
  }
}
