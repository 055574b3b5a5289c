// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Config;

/** One {@code [remote "<name>"]} of a project's webhooks config, with the plugin's defaults. */
public class RemoteConfig {
  public static final String REMOTE = "remote";

  public interface Factory {
    RemoteConfig create(Config config, String name);
  }

  private final Configuration global;
  private final Config config;
  private final String name;

  @Inject
  RemoteConfig(Configuration global, @Assisted Config config, @Assisted String name) {
    this.global = global;
    this.config = config;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The project's config the remote was read from, parents' settings included. */
  public Config getEffective() {
    return config;
  }

  public String getUrl() {
    return config.getString(REMOTE, name, "url");
  }

  /** Event types to send; empty means all. */
  public String[] getEvents() {
    return config.getStringList(REMOTE, name, "event");
  }

  public int getConnectionTimeout() {
    return config.getInt(REMOTE, name, "connectionTimeout", global.getConnectionTimeout());
  }

  public int getSocketTimeout() {
    return config.getInt(REMOTE, name, "socketTimeout", global.getSocketTimeout());
  }

  public int getMaxTries() {
    return config.getInt(REMOTE, name, "maxTries", global.getMaxTries());
  }

  public int getRetryInterval() {
    return config.getInt(REMOTE, name, "retryInterval", global.getRetryInterval());
  }

  public boolean getSslVerify() {
    return config.getBoolean(REMOTE, name, "sslVerify", global.getSslVerify());
  }
}
