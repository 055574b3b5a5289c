// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.config.PluginConfig;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Defaults for every remote, from {@code [plugin "<name>"]} of gerrit.config. */
@Singleton
public class Configuration {
  private final int connectionTimeout;
  private final int socketTimeout;
  private final int maxTries;
  private final int retryInterval;
  private final int threadPoolSize;
  private final boolean sslVerify;

  @Inject
  protected Configuration(PluginConfigFactory config, @PluginName String pluginName) {
    PluginConfig cfg = config.getFromGerritConfig(pluginName, true);
    connectionTimeout = cfg.getInt("connectionTimeout", 5000);
    socketTimeout = cfg.getInt("socketTimeout", 5000);
    maxTries = cfg.getInt("maxTries", 5);
    retryInterval = cfg.getInt("retryInterval", 1000);
    threadPoolSize = cfg.getInt("threadPoolSize", 2);
    sslVerify = cfg.getBoolean("sslVerify", true);
  }

  /** Milliseconds. */
  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  /** Milliseconds. */
  public int getSocketTimeout() {
    return socketTimeout;
  }

  public int getMaxTries() {
    return maxTries;
  }

  /** Milliseconds between two tries. */
  public int getRetryInterval() {
    return retryInterval;
  }

  public int getThreadPoolSize() {
    return threadPoolSize;
  }

  public boolean getSslVerify() {
    return sslVerify;
  }
}
