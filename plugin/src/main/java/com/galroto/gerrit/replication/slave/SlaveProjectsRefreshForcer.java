/*
 * Specializes AbstractSyncForcer for forcing a project refresh on all slaves. It passes the base
 * class the shared HTTP client, the request provider, a description string and this class's
 * logger.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.AbstractSyncForcer;
import com.galroto.gerrit.replication.slave.httpd.SlaveProjectsRefreshHttpGetProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaveProjectsRefreshForcer extends AbstractSyncForcer {
  private static final Logger LOG = LoggerFactory.getLogger(SlaveProjectsRefreshForcer.class);

  static class Module extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    HttpClient getHttpClient() {
      // One connection in total and one per route means requests through this client run one at a
      // time; a second caller waits until the connection is released.
      PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
      cm.setMaxTotal(1);
      cm.setDefaultMaxPerRoute(1);
      // Singleton scope makes every injection point share this one pool.
      CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).build();
      return httpClient;
    }
  }

  @Inject
  protected SlaveProjectsRefreshForcer(HttpClient httpClient,
                                       SlaveProjectsRefreshHttpGetProvider requestProvider) {
    super(httpClient, requestProvider, "refresh all slaves projects", LOG);
  }
}
