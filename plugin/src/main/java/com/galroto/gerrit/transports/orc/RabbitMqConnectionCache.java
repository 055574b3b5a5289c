/*
 * Keeps one RabbitMQ connection per connection config and opens it on first request. A connection
 * is closed whenever its entry leaves the cache, either by expiry after an idle time or by
 * invalidation. When a connection shuts down, its cached config and its cache entry are both
 * dropped, so the next request reconnects. Each new connection also starts the cache cleaner.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.MaxRabbitMqConnectionIdleTime;
import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ connection cache. Holds connections to all servers configured
 * for specific notifications types and projects. Removal from the cache
 * closes the connection.
 */
@Singleton
class RabbitMqConnectionCache {

  private static final Logger LOG =
    LoggerFactory.getLogger(RabbitMqConnectionCache.class);

  private final LoadingCache<OrcRabbitMqConfig, Connection> cache;

  @Inject
  RabbitMqConnectionCache(
    final RabbitMqConnectionCache.Loader loader,
    final RabbitMqConnectionCache.ConnectionCloser listener,
    @MaxRabbitMqConnectionIdleTime
    final long connectionIdleTime) {
    // Expiry is measured from the last get, so any connection still in use stays open.
    this.cache = CacheBuilder.newBuilder()
      .removalListener(listener)
      .expireAfterAccess(connectionIdleTime, Constants.DEFAULT_TIME_UNIT)
      .build(loader);
  }

  /**
   * A failed connect is logged and returned as absent. It is not cached, so the next call tries
   * again.
   */
  Optional<Connection> get(final OrcRabbitMqConfig key) {
    try {
      return Optional.of(cache.get(key));
    } catch (ExecutionException e) {
      LOG.debug("Failed connect to: {}", key.server, e);
      return Optional.absent();
    }
  }

  /**
   * Guava applies expiry lazily, so this call is what actually removes idle entries and runs the
   * closer on them.
   */
  void cleanUp() {
    long before = this.cache.size();
    this.cache.cleanUp();
    LOG.debug("Clean up operation reduced size {} to {}", before,
      this.cache.size());
  }

  /**
   * Removes every connection, which closes it.
   */
  void invalidateAll() {
    this.cache.invalidateAll();
  }

  boolean isEmpty() {
    return this.cache.size() == 0;
  }

  /**
   * Runs on every removal, whether by expiry, invalidation or replacement. An IOException while
   * closing is logged, not propagated.
   */
  static class ConnectionCloser
    implements RemovalListener<OrcRabbitMqConfig, Connection> {
    @Override
    public void onRemoval(
      final RemovalNotification<OrcRabbitMqConfig, Connection> toClose) {
      try {
        toClose.getValue().close();
      } catch (IOException e) {
        LOG.warn("Closing connection [{}] failed with message {}",
          toClose.getKey(), e.getMessage());

        LOG.debug("Connection close [{}] failure details", toClose.getKey(), e);
      }
    }
  }

  static class Loader extends CacheLoader<OrcRabbitMqConfig, Connection> {
    final private OrcRabbitMqRepositoryConfigCache configCache;
    final private Provider<RabbitMqConnectionCache> connProvider;
    final private Provider<RabbitMqConnectionCacheCleaner> cleaner;
    final private ThreadPoolExecutor executor;

    @Inject
    Loader(
      final OrcRabbitMqRepositoryConfigCache configCache,
      final Provider<RabbitMqConnectionCache> connProvider,
      final Provider<RabbitMqConnectionCacheCleaner> cleaner,
      @OrcNotificationsSupported ThreadPoolExecutor executor) {

      this.configCache = configCache;
      this.connProvider = connProvider;
      this.cleaner = cleaner;
      this.executor = executor;
    }

    @Override
    public Connection load(final OrcRabbitMqConfig config) throws Exception {
      LOG.info("Connecting to: {}", config.server);
      StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

      ConnectionFactory factory = new ConnectionFactory();
      factory.setUsername(config.user);
      factory.setPassword(config.pass);
      factory.setUri(config.server);
      // Names each thread after the project and notification type plus a counter, such as
      // "RabbitMQ-proj-push-0".
      factory.setThreadFactory(new ThreadFactoryBuilder()
        .setNameFormat(String.format("RabbitMQ-%s-%s",
          config.projectName, config.type)+"-%d")
        .setThreadFactory(Executors.defaultThreadFactory())
        .build());
      factory.setSharedExecutor(executor);

      final Connection conn = factory.newConnection();

      // Drop cached config and connection once the connection shuts down
      conn.addShutdownListener(new ShutdownListener() {
        @Override
        public void shutdownCompleted(ShutdownSignalException e) {

          LOG.info("Disconnecting from {}, because of: {}",
            config.server, e.getMessage());
          configCache.invalidate(config);
          // The cache is looked up through the provider because this loader is created while the
          // cache itself is being built.
          connProvider.get().cache.invalidate(config);
        }
      });
      // Started for every new connection, so the idle-connection cleanup is running once any
      // connection exists.
      cleaner.get().startCleaning();

      stopwatch.stop(String.format(
        "Connection to: %s established in: {}",
        config.toString()));

      return conn;
    }
  }
}
