/*
 * Runs a second embedded Jetty server for the plugin's /api endpoints, listening on the URI bound
 * as SyncServerListenUri. The constructor builds one HTTP or HTTPS connector from that URI and
 * gerrit.config. It then mounts a /api servlet context whose requests pass through the web
 * injector's GuiceFilter. The nested Lifecycle starts the server before the periodic schedulers,
 * and on stop halts the schedulers before stopping the server and waiting for it to finish.
 */
package com.galroto.gerrit.httpd;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicSchedulersRunner;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.lib.Config;

@Singleton
public class HttpdServer {
  /**
   * Lifecycle hooks that tie the server to the periodic schedulers; both start and stop wrap any
   * exception in IllegalStateException.
   */
  static class Lifecycle extends PeriodicSchedulersRunner {
    private final HttpdServer syncServer;

    @Inject
    Lifecycle(HttpdServer syncServer, DynamicSet<PeriodicScheduler> periodicSchedulers) {
      super(periodicSchedulers);
      this.syncServer = syncServer;
    }

    @Override
    public void start() {
      try {
        // The server is started before the scheduler runner, so if it throws, super.start() is
        // never reached.
        syncServer.httpd.start();
        super.start();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to start TeamForge Sync daemon", e);
      }
    }

    @Override
    public void stop() {
      try {
        // Stops in the reverse order of start: schedulers first, then join blocks until the Jetty
        // threads have finished.
        super.stop();
        syncServer.httpd.stop();
        syncServer.httpd.join();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to stop TeamForge Sync daemon", e);
      }
    }
  }

  private final Server httpd;
  private final SitePaths site;
  private final URI listenUri;

  @Inject
  HttpdServer(@GerritServerConfig Config cfg,
      SitePaths site,
      WebEnv env,
      @SyncServerListenUri URI listenUri) {
    this.site = site;
    this.listenUri = listenUri;
    httpd = new Server();
    httpd.setConnectors(listen(httpd, cfg));

    Handler syncApp = makeContext(env);
    httpd.setHandler(syncApp);
    // Jetty's own shutdown hook is turned off, so the server is stopped only through
    // Lifecycle.stop.
    httpd.setStopAtShutdown(false);
  }

  /**
   * Turns the listen URI into one connector, taking host and port from the authority and using
   * port 9081 when the URI gives none (getPort returns -1). If server-authority parsing fails, the
   * connector is closed and IllegalArgumentException is thrown.
   */
  private Connector[] listen(Server server, Config cfg) {
    ServerConnector connector = getConnector(listenUri, server, cfg);
    try {
      if (listenUri.getHost() == null &&
          (listenUri.getAuthority().equals("*") ||
              listenUri.getAuthority().startsWith("*:"))) {
        // As special exception we bind to any address if
        // "*" is supplied instead of a valid hostname. This
        // may be necessary to bind to an IPv6 only address.
        //
        URI r = new URI(listenUri.toString().replace('*', 'A')).parseServerAuthority();
        connector.setHost(null);
        connector.setPort(0 < r.getPort() ? r.getPort() : 9081);

      } else {
        // Standard bind to an address.
        //
        URI r = listenUri.parseServerAuthority();
        connector.setHost(r.getHost());
        connector.setPort(0 < r.getPort() ? r.getPort() : 9081);
      }
    } catch (URISyntaxException e) {
        connector.close();
        String msg = String.format("Invalid teamforge.syncListenUrl %s", listenUri);
        throw new IllegalArgumentException(msg, e);
    }
    // Address reuse lets a restart rebind the port while old sockets are still in TIME_WAIT.
    connector.setReuseAddress(true);
    return new Connector[] {connector};
  }

  /**
   * Chooses the connector type from the URI scheme; any scheme other than http or https, including
   * none, is rejected with IllegalArgumentException.
   */
  private ServerConnector getConnector(URI listenUri, Server server, Config cfg) {
    HttpConfiguration config = defaultConfig();
    if ("http".equals(listenUri.getScheme())) {
      // No acceptor thread: one selector thread accepts and serves connections.
      ServerConnector http = newServerConnector(server, 1, config);
      return http;
    } else if ("https".equals(listenUri.getScheme())) {
      // The keystore path comes from httpd.sslkeystore (default etc/keystore under the site) and
      // also serves as the truststore. The password comes from teamforge.sslkeypassword, else a
      // built-in default.
      SslContextFactory ssl = new SslContextFactory();
      File keystore = getFile(cfg, "sslkeystore", "etc/keystore");
      String password = cfg.getString("teamforge", null,
          "sslkeypassword");
      if(password == null) {
        password = "teamforge";
      }
      ssl.setKeyStorePath(keystore.getAbsolutePath());
      ssl.setTrustStorePath(keystore.getAbsolutePath());
      ssl.setKeyStorePassword(password);
      ssl.setTrustStorePassword(password);

      // TLS is unwrapped first and the decrypted stream is handed to HTTP/1.1, with one acceptor
      // as in the plain HTTP case.
      ServerConnector https = new ServerConnector(server, null, null, null, 0, 1,
          new ConnectionFactory[] {new SslConnectionFactory(ssl, "http/1.1"),
          new HttpConnectionFactory(config)});
      return https;
    } else {
      String msg = String.format("Unsupported protocol in teamforge.syncListenUrl: %s",
          listenUri.getScheme());
      throw new IllegalArgumentException(msg);
    }
  }

  private ServerConnector newServerConnector(Server server, int acceptors, HttpConfiguration config) {
    ServerConnector connector;
    connector = new ServerConnector(server, null, null, null, 0, acceptors,
        new ConnectionFactory[] {new HttpConnectionFactory(config)});
    return connector;
  }

  /**
   * Shared by both connector types: the Server header omits the Jetty version, and a Date header
   * is sent on responses.
   */
  private HttpConfiguration defaultConfig() {
    HttpConfiguration config = new HttpConfiguration();
    config.setRequestHeaderSize(16386);
    config.setSendServerVersion(false);
    config.setSendDateHeader(true);
    return config;
  }

  /**
   * Builds the servlet context under {@code /api} that routes requests
   * through the web injector's Guice filter.
   */
  private Handler makeContext(WebEnv env) {
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/api");

    // Filter and listener use the same web injector, so servlets bound in that injector receive
    // the requests. The filter covers REQUEST and ASYNC dispatches to every path.
    GuiceFilter filter = env.webInjector.getInstance(GuiceFilter.class);
    handler.addFilter(new FilterHolder(filter), "/*",
        EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));
    handler.addEventListener(new GuiceServletContextListener() {
        @Override
        protected Injector getInjector() {
          return env.webInjector;
        }
      });

    // DefaultServlet gets whatever the filter passes on. Directory listings, welcome-file
    // redirects and memory-mapped buffers are disabled, and with no welcome files a directory path
    // is never mapped to an index page.
    ServletHolder ds = handler.addServlet(DefaultServlet.class, "/");
    ds.setInitParameter("dirAllowed", "false");
    ds.setInitParameter("redirectWelcome", "false");
    ds.setInitParameter("useFileMappedBuffer", "false");
    ds.setInitParameter("gzip", "true");
    handler.setWelcomeFiles(new String[] {});
    return handler;
  }

  /**
   * Reads a path from the httpd section; a missing or empty value falls back to defValue, and the
   * result is resolved against the Gerrit site directory.
   */
  private File getFile(Config cfg, String key, String defValue) {
    String path = cfg.getString("httpd", null, key);
    if(path == null || path.length() == 0) {
      path = defValue;
    }
    return site.resolve(path).toFile();
  }
}
