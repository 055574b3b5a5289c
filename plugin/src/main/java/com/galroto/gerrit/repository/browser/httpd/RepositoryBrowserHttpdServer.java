/*
 * Runs a separate embedded Jetty server for the repository-browser REST API, apart from Gerrit's
 * own HTTP server. The constructor builds the server completely but does not start it. It creates
 * the connector from the listen URI and a servlet context at /git/api that holds the RESTEasy
 * dispatcher, its Guice bootstrap listener and an origin filter. The nested Lifecycle listener
 * then starts and stops the server. The bootstrap listener and filter instances come from the web
 * injector carried by WebEnv.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.repository.browser.annotations.RepositoryBrowserListenUri;
import com.galroto.gerrit.repository.browser.filter.ApiOriginFilter;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.lib.Config;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

@Singleton
public class RepositoryBrowserHttpdServer {
  /**
   * Start and stop follow the plugin's lifecycle. Any Jetty failure is rethrown as an unchecked
   * IllegalStateException so that the lifecycle call fails visibly.
   */
  static class Lifecycle implements LifecycleListener {
    private final RepositoryBrowserHttpdServer server;

    @Inject
    public Lifecycle(RepositoryBrowserHttpdServer server) {
      this.server = server;
    }

    @Override
    public void start() {
      try {
        this.server.httpd.start();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to start Repository Browser daemon",
            e);
      }
    }

    @Override
    public void stop() {
      try {
        this.server.httpd.stop();
        // join waits for Jetty's threads to finish after stop, so this method returns only once
        // the server is down.
        this.server.httpd.join();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to stop Repository Browser daemon",
            e);
      }
    }
  }

  /**
   * Used only in error messages, to name the setting the listen URI comes from.
   */
  private final static String LISTEN_CFG_NAME = String.format("%s.%s",
      "repository-browser", "listenUrl");

  final public static String REPOSITORY_BROWSER_CONTEXT_PATH = "/git/api";

  private final Server httpd;
  private final SitePaths site;

  @Inject
  RepositoryBrowserHttpdServer(SitePaths site, WebEnv env,
      @GerritServerConfig Config cfg,
      @RepositoryBrowserListenUri URI listenUri) {
    this.site = site;
    this.httpd = new Server();

    httpd.setConnectors(listen(httpd, cfg, listenUri));
    final ServletContextHandler repositoryBrowser = makeContext(env.webInjector);
    httpd.setHandler(repositoryBrowser);
    // Jetty installs no JVM shutdown hook of its own, so stopping is left to Lifecycle.stop.
    httpd.setStopAtShutdown(false);
  }

  private ServletContextHandler makeContext(Injector injector) {
      // Jetty instantiates the dispatcher servlet itself; it picks up the RESTEasy deployment that
      // the context listener sets up when the context starts.
      ServletHolder holder = new ServletHolder(HttpServletDispatcher.class);
      ServletContextHandler handler = new ServletContextHandler();
      handler.setContextPath(REPOSITORY_BROWSER_CONTEXT_PATH);
      handler.addServlet(holder, "/*");
      ServletContextListener contextListener = injector.getInstance(GerritResteasyBootstrapServletContextListener.class);
      handler.addEventListener(contextListener);
      handler.addFilter(new FilterHolder((Filter)injector.getInstance(ApiOriginFilter.class)), "/*", null);

      return handler;
  }

  private Connector[] listen(Server server, Config cfg, URI listenUri) {
    // Used whenever the URI carries no port, that is when getPort() returns -1.
    int defaultPort = 9082;

    // The connector is chosen by scheme first, so a scheme other than http or https throws before
    // the host is ever parsed.
    ServerConnector connector = getConnector(listenUri, server, cfg);

    try {
      // A "*" authority means listening on all interfaces; the '*' is
      // replaced only so that the port can be parsed.
      if (listenUri.getHost() == null
          && (listenUri.getAuthority().equals("*") || listenUri.getAuthority()
              .startsWith("*:"))) {
        final URI r = new URI(listenUri.toString().replace('*', 'A'))
            .parseServerAuthority();

        connector.setHost(null);
        connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);

      } else {
        // parseServerAuthority throws URISyntaxException when the authority is not host[:port];
        // the catch below turns that into an IllegalArgumentException that names the setting.
        final URI r = listenUri.parseServerAuthority();

        connector.setHost(r.getHost());
        connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);
      }
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(String.format("Invalid value %s in %s",
          listenUri, LISTEN_CFG_NAME), e);
    }
    // Address reuse lets the port be bound again right after a stop, while old sockets may still
    // be closing.
    connector.setReuseAddress(true);
    return new Connector[] { connector };
  }

  private ServerConnector getConnector(URI listenUri, Server server, Config cfg) {
    // http and https connectors both get a fresh copy of the same HTTP settings, and each uses one
    // acceptor.
    HttpConfiguration config = this.defaultConfig();
    if ("http".equals(listenUri.getScheme())) {
      return this.newServerConnector(server, 1, config);
    } else if ("https".equals(listenUri.getScheme())) {
        SslContextFactory ssl = new SslContextFactory();
        // The keystore path comes from httpd.sslkeystore, defaults to etc/keystore and is resolved
        // against the site directory. The same file and the same password serve as both keystore
        // and truststore.
        File keystore = this.getFile(cfg, "sslkeystore", "etc/keystore");
        String password = cfg.getString("teamforge", null, "sslkeypassword");
        // A built-in fallback password is used when the sslkeypassword key is unset.
        if (password == null) {
          password = "teamforge";
        }
        ssl.setKeyStorePath(keystore.getAbsolutePath());
        ssl.setTrustStorePath(keystore.getAbsolutePath());
        ssl.setKeyStorePassword(password);
        ssl.setTrustStorePassword(password);

        // The factory order matters: TLS is negotiated first, then HTTP/1.1 is spoken over it.
        return new ServerConnector(server, null, null, null, 0, 1,
            new ConnectionFactory[]{new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(config)});
    } else {
      throw new IllegalArgumentException(String
          .format("Unsupported protocol %s in %s", listenUri.getScheme(),
              LISTEN_CFG_NAME));
    }
  }

  private HttpConfiguration defaultConfig() {
    HttpConfiguration config = new HttpConfiguration();
    config.setRequestHeaderSize(16386);
    config.setSendServerVersion(false);
    config.setSendDateHeader(true);
    return config;
  }

  private ServerConnector newServerConnector(Server server, int acceptors, HttpConfiguration config) {
    // Null executor, scheduler and buffer pool let the connector use the server's own defaults,
    // and 0 selectors lets Jetty choose the selector count.
    return new ServerConnector(server, null, null, null, 0, acceptors, new ConnectionFactory[]{new HttpConnectionFactory(config)});
  }

  /**
   * A missing or empty value falls back to def, and a relative path is resolved against the Gerrit
   * site directory.
   */
  private File getFile(Config cfg, String name, String def) {
    String path = cfg.getString("httpd", (String)null, name);
    if(path == null || path.length() == 0) {
      path = def;
    }

    return this.site.resolve(path).toFile();
  }
}
