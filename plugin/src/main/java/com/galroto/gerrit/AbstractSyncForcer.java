/*
 * Sends one HTTP request per run, built fresh by the request provider, and logs its URI and any
 * status other than 200; subclasses only choose the client, provider, label and logger. Every
 * failure, from building the request to executing it, is logged instead of thrown, and the
 * request's connection is released at the end.
 */
package com.galroto.gerrit;

import javax.inject.Provider;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * Forces a sync by calling the sync server's own endpoint. Run by a fixed-delay timer, so it
 * catches everything: an escaping exception would end the timer.
 */
public abstract class AbstractSyncForcer implements Runnable {

    private final HttpClient httpClient;
    private final Provider<? extends HttpRequestBase> requestProvider;
    private final String label;
    private final Logger log;

    protected AbstractSyncForcer(HttpClient httpClient,
                                 Provider<? extends HttpRequestBase> requestProvider,
                                 String label, Logger log) {
        this.httpClient = httpClient;
        this.requestProvider = requestProvider;
        this.label = label;
        this.log = log;
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can reach it; it stays null when
        // requestProvider.get() throws, which is why the finally block checks it.
        HttpRequestBase request = null;
        try {
            request = requestProvider.get();
            log.info("Forcing {}: {}", label, request.getURI());
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is drained before the status is judged, so the connection can go back to
            // the pool for reuse even when the status is an error.
            EntityUtils.consumeQuietly(response.getEntity());
            if (status != 200) {
                log.warn("Request for {} answered with status {}", label, status);
            }
        } catch (Exception e) {
            log.error("Cannot force {}", label, e);
        } finally {
            // Gives the connection back to the small pool shared by the schedulers.
            if (request != null) {
                request.releaseConnection();
            }
        }
    }
}
