/*
 * Sets up the background sync machinery: a dynamic set of PeriodicScheduler holding one full-sync
 * scheduler, a shared scheduled thread pool, and a pooled HttpClient. The thread pool and the
 * connection pool are sized from the same constant.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.schedulers.FullSyncPeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class PeriodicSchedulersModule extends AbstractModule {
    /**
     * Sizes both the scheduler thread pool and the HTTP connection pool, so changing it resizes
     * both together.
     */
    private static final int NO_OF_SCHEDULERS = 2;

    @Override
    protected void configure() {
        DynamicSet.setOf(binder(), PeriodicScheduler.class);
        // As an eager singleton, the full-sync scheduler is built when the injector starts, not
        // when the set is first read.
        DynamicSet.bind(binder(), PeriodicScheduler.class)
            .to(FullSyncPeriodicScheduler.class).asEagerSingleton();
    }

    @SuppressWarnings("unused")
    @Provides @Singleton
    ScheduledExecutorService getSerScheduledExecutorService() {
        // Singleton scope gives every injection point the same two-thread pool.
        return Executors.newScheduledThreadPool(NO_OF_SCHEDULERS);
    }

    @SuppressWarnings("unused")
    @Provides @Singleton
    HttpClient getHttpClient() {
        PoolingHttpClientConnectionManager cm =
                                        new PoolingHttpClientConnectionManager();
        // One connection per scheduler thread
        cm.setMaxTotal(NO_OF_SCHEDULERS);
        // The per-route limit equals the total, so a single host can use every pooled connection.
        cm.setDefaultMaxPerRoute(NO_OF_SCHEDULERS);
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(cm).build();
        return httpClient;
    }
}
