/*
 * startCleaning creates the executor on demand and schedules a job that calls cleanUp on the cache
 * and then stop once the cache is empty; stop clears the executor so a later startCleaning builds
 * a fresh one. The started flag gives a lock-free fast path, while the executor field is only read
 * and written under the lock on this instance.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.MaxRabbitMqConnectionIdleTime;
import com.galroto.gerrit.workers.PrioritizedNamedThreadsFactory;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the connection cache cleanup on one low-priority thread. It exists only while connections
 * are cached, and shuts itself down once the cache is empty or the plugin stops.
 */
@Singleton
class RabbitMqConnectionCacheCleaner implements LifecycleListener {

  /**
   * Registers this singleton with Gerrit's lifecycle, so stop also runs when the plugin is
   * unloaded.
   */
  static final Module MODULE = new LifecycleModule() {
    @Override
    protected void configure() {
      listener().to(RabbitMqConnectionCacheCleaner.class);
    }
  };

  private static final Logger LOG =
      LoggerFactory.getLogger(RabbitMqConnectionCacheCleaner.class);

  private final Provider<RabbitMqConnectionCache> cache;
  private final long cleanupPeriod;
  private final AtomicBoolean started;

  private ScheduledExecutorService executor;

  @Inject
  RabbitMqConnectionCacheCleaner(
      Provider<RabbitMqConnectionCache> cache,
      @MaxRabbitMqConnectionIdleTime long connectionIdleTime) {
    this.cache = cache;
    // Runs at twice the idle limit, in Constants.DEFAULT_TIME_UNIT: with an idle time of 30, the
    // first pass starts after 60 and each next one starts 60 after the previous pass ends.
    this.cleanupPeriod = connectionIdleTime * 2;
    this.started = new AtomicBoolean(false);
  }

  @Override
  public void start() {
  }

  void startCleaning() {
    if (isStarted())
      return;

    // Rechecking the executor under the lock keeps two racing callers from creating two executors.
    synchronized (this) {
      if (executor != null)
        return;

      LOG.debug("Create new RabbitMQ connections cleaner");
      executor = createExecutor();
      executor.scheduleWithFixedDelay(
          () -> {
            cache.get().cleanUp();

            if (cache.get().isEmpty()) {
              LOG.debug("There are no more active RabbitMQ connections - cleaner is subject of shutdown");
              stop();
            }
          },
          cleanupPeriod, cleanupPeriod, Constants.DEFAULT_TIME_UNIT);
      // Set only after scheduling, so the fast-path check stays false until the job is in place.
      started.set(true);
    }
  }


  @Override
  public void stop() {
    if (!isStarted())
      return;

    synchronized (this) {
      // The cached connections are closed first, so a lifecycle stop also ends a busy cleaner. The
      // cleaner's own call comes with an empty cache.
      cache.get().invalidateAll();
      if (executor == null || !cache.get().isEmpty())
        return;

      LOG.debug("Shutting down RabbitMQ connections cleaner");
      started.set(false);
      // shutdown does not interrupt the running pass, so the job may call stop from its own
      // thread.
      executor.shutdown();
      // Clearing the field lets the next startCleaning create a new executor.
      executor = null;
    }
  }

  ScheduledExecutorService createExecutor() {
    return Executors.newScheduledThreadPool(
        1, new PrioritizedNamedThreadsFactory("RabbitMQ-Connections-Cleaner", Thread.MIN_PRIORITY));
  }

  boolean isStarted() {
    return started.get();
  }
}
