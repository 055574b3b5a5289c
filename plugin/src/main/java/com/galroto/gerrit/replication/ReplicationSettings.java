/*
 * Reads the replication settings from the teamforge-replication plugin section of the Gerrit
 * server config and applies defaults when a value is absent. Time values are parsed by Gerrit's
 * ConfigUtil into the unit each getter needs.
 */
package com.galroto.gerrit.replication;

import com.google.common.base.Strings;
import com.google.gerrit.server.config.ConfigUtil;
import com.google.gerrit.server.config.PluginConfig;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

public class ReplicationSettings {
  private final Access config;

  @Inject
  ReplicationSettings(Access config) {
    this.config = config;
  }

  public boolean getDefaultForceUpdate() {
    return config.getBoolean("defaultForceUpdate", true);
  }

  public long getReplicationDelay() {
    // Returned in seconds, with a default of 15.
    return config.getTime("replicationDelay", 15, TimeUnit.SECONDS);
  }

  public long getReplicationRetry() {
    // Returned in minutes, with a default of 5.
    return config.getTime("replicationRetry", 5, TimeUnit.MINUTES);
  }

  public int getSshConnectionTimeout() {
    // The value is parsed in seconds and then converted to milliseconds, so the default of 15
    // becomes 15000.
    return (int) TimeUnit.SECONDS.toMillis(
        config.getTime("sshConnectionTimeout", 15, TimeUnit.SECONDS));
  }

  public int getSshCommandTimeout() {
    return (int) config.getTime("sshCommandTimeout", 30, TimeUnit.SECONDS);
  }

  public int getPushTimeout() {
    return (int) config.getTime("pushTimeout", 30, TimeUnit.SECONDS);
  }

  public int getThreads() {
    return config.getInteger("threads", 4);
  }

  static class Access {
    static final String NAME = "teamforge-replication";
    private final PluginConfig cfg;

    @Inject
    Access(PluginConfigFactory configFactory) {
      // getFromGerritConfig reads the plugin section of the server's gerrit.config, not a separate
      // plugin file.
      this.cfg = configFactory.getFromGerritConfig(NAME);
    }

    boolean getBoolean(String name, boolean defaultValue) {
      return cfg.getBoolean(name, defaultValue);
    }

    long getTime(String name, int defaultValue, TimeUnit timeUnit) {
      // A missing key becomes an empty string, and ConfigUtil then falls back to the default. A
      // value such as "2 min" read in seconds gives 120.
      String stringValue = Strings.nullToEmpty(cfg.getString(name));
      return ConfigUtil.getTimeUnit(stringValue, defaultValue, timeUnit);
    }

    int getInteger(String name, int defaultValue) {
      return cfg.getInt(name, defaultValue);
    }
  }
}
