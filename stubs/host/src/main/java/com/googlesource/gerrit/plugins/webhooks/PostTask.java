// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.gerrit.server.events.ProjectEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts one event to one remote. A post that fails to connect or gets a 5xx answer is tried again
 * after the retry interval, up to the remote's maximum number of tries.
 */
class PostTask implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(PostTask.class);

  interface Factory {
    PostTask create(ProjectEvent event, RemoteConfig remote);
  }

  private final ScheduledExecutorService executor;
  private final EventProcessor processor;
  private final ProjectEvent event;
  private final RemoteConfig remote;
  private Optional<EventProcessor.Request> request;
  private int tries;

  @Inject
  PostTask(@WebHooksExecutor ScheduledExecutorService executor, EventProcessor processor,
      @Assisted ProjectEvent event, @Assisted RemoteConfig remote) {
    this.executor = executor;
    this.processor = processor;
    this.event = event;
    this.remote = remote;
  }

  void schedule() {
    executor.execute(this);
  }

  @Override
  public void run() {
    if (request == null) {
      request = processor.process(event, remote);
    }
    if (!request.isPresent()) {
      return;
    }
    tries++;
    try {
      int code = post(request.get());
      if (code < 500) {
        if (code >= 300) {
          LOG.warn("{} answered {} to event {}", remote.getUrl(), code, event.getType());
        }
        return;
      }
      LOG.warn("{} answered {} to event {} (try {})", remote.getUrl(), code, event.getType(),
          tries);
    } catch (IOException e) {
      LOG.warn("Posting event {} to {} failed (try {})", event.getType(), remote.getUrl(), tries,
          e);
    }
    if (tries < remote.getMaxTries()) {
      executor.schedule(this, remote.getRetryInterval(), TimeUnit.MILLISECONDS);
    } else {
      LOG.error("Giving up posting event {} to {}", event.getType(), remote.getUrl());
    }
  }

  private int post(EventProcessor.Request req) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(remote.getUrl()).openConnection();
    try {
      if (c instanceof HttpsURLConnection && !remote.getSslVerify()) {
        trustAll((HttpsURLConnection) c);
      }
      c.setConnectTimeout(remote.getConnectionTimeout());
      c.setReadTimeout(remote.getSocketTimeout());
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      for (Map.Entry<String, String> h : req.headers.entrySet()) {
        c.setRequestProperty(h.getKey(), h.getValue());
      }
      try (OutputStream out = c.getOutputStream()) {
        out.write(req.body.getBytes(StandardCharsets.UTF_8));
      }
      return c.getResponseCode();
    } finally {
      c.disconnect();
    }
  }

  /** The remote asked for no certificate check (sslVerify = false). */
  private static void trustAll(HttpsURLConnection c) throws IOException {
    TrustManager all = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    try {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] {all}, null);
      c.setSSLSocketFactory(ctx.getSocketFactory());
      c.setHostnameVerifier((host, session) -> true);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
