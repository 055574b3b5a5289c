/*
 * Sends HTTP GET refresh requests to replica API endpoints asynchronously. It keeps one worker
 * pool per API URL in a Guava LoadingCache, and the loader creates a Refresher with its own fixed
 * pool on first use of a URL. enque appends a URL part to the configuration's API URL and queues
 * the GET. remove drops the entry, and the removal listener then shuts that pool down.
 */
package com.galroto.gerrit.replication;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Multi-task queue manager that sends refresh requests for slave nodes,
 * with one thread pool per destination API URL.
 */
@Singleton
class ReplicationRefreshQueue {

  /**
   * Entries have no size or time limit, so a pool lives until remove is called for its API URL.
   */
  private final LoadingCache<String, Refresher> cache;

  @Inject
  ReplicationRefreshQueue(Loader loader, Cleaner cleaner) {
    cache = CacheBuilder.newBuilder()
        .removalListener(cleaner)
        .build(loader);
  }

  /**
   * Add a refresh task to the queue of the API URL of the given
   * {@link TeamForgeDestinationConfiguration} instance.
   *
   * @param cfg          {@link TeamForgeDestinationConfiguration} instance
   * @param httpUrlPart  the refresh url part that is appended to the
   *                     configuration's API URL
   */
  void enque(TeamForgeDestinationConfiguration cfg, String httpUrlPart) {
    String hostPart = getKey(cfg);
    // getUnchecked creates the Refresher and its pool on first use, so two configurations with the
    // same API URL share one queue.
    cache.getUnchecked(hostPart).refresh(httpUrlPart);
  }

  /**
   * Remove the cached queue of the given configuration and shut down its pool
   */
  void remove(TeamForgeDestinationConfiguration cfg) {
    // Invalidation triggers the Cleaner, which shuts down the removed Refresher's pool.
    cache.invalidate(getKey(cfg));
  }

  private String getKey(TeamForgeDestinationConfiguration cfg) {
    return cfg.getApiUrl();
  }

  private static class Loader extends CacheLoader<String, Refresher> {

    @Override
    public Refresher load(String hostPart) throws Exception {
      return new Refresher(hostPart);
    }
  }

  private static class Cleaner implements RemovalListener<String, Refresher> {
    @Override
    public void onRemoval(RemovalNotification<String, Refresher> entry) {
      // shutdown lets tasks already queued finish but refuses new ones.
      entry.getValue().shutdown();
    }
  }

  private static class Refresher {

    /**
     * Fixed size of each per-URL pool, so at most 16 requests to one API URL run at once and the
     * rest wait in the queue.
     */
    private static final int MAX_TRHEAD = 16;
    private final String hostPart;
    private final ExecutorService pool;

    Refresher(String hostPart) {
      this.hostPart = hostPart;
      this.pool = Executors.newFixedThreadPool(MAX_TRHEAD,
          new ThreadFactoryBuilder()
              .setNameFormat("refresh-slave-" + hostPart + "-%d")
              .build());
    }

    void refresh(String urlPart) {
      String url = hostPart + urlPart;
      pool.execute(new RefreshCommand(url));
    }

    void shutdown() {
      pool.shutdown();
    }
  }

  private static class RefreshCommand implements Runnable {

    private final String url;

    RefreshCommand(String url) {
      this.url = url;
    }

    @Override
    public void run() {
      // code() forces the request to be sent and the response status to be read; the status is
      // then discarded.
      HttpRequest.get(url).code();
    }
  }
}
