// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.common.collect.ImmutableList;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.transport.RemoteConfig;

/** The settings of one destination, read from its {@code [remote "<name>"]} section. */
public class DestinationConfiguration {
  private final RemoteConfig remoteConfig;
  private final Config cfg;

  public DestinationConfiguration(RemoteConfig remoteConfig, Config cfg) {
    this.remoteConfig = remoteConfig;
    this.cfg = cfg;
  }

  private String name() {
    return remoteConfig.getName();
  }

  /** Seconds a push waits before it runs, so that updates close together go out as one. */
  public int getDelay() {
    return cfg.getInt("remote", name(), "replicationDelay", 15);
  }

  /** Minutes before a push that could not reach the remote is tried again. */
  public int getRetryDelay() {
    return cfg.getInt("remote", name(), "replicationRetry", 1);
  }

  public int getPoolThreads() {
    return cfg.getInt("remote", name(), "threads", 1);
  }

  public int getLockErrorMaxRetries() {
    return cfg.getInt("remote", name(), "lockErrorMaxRetries", 0);
  }

  public ImmutableList<String> getAdminUrls() {
    return ImmutableList.copyOf(cfg.getStringList("remote", name(), "adminUrl"));
  }

  public ImmutableList<String> getAuthGroupNames() {
    return ImmutableList.copyOf(cfg.getStringList("remote", name(), "authGroup"));
  }

  /** Names, {@code prefix*} patterns or {@code ^regular expressions}; empty means all projects. */
  public ImmutableList<String> getProjects() {
    return ImmutableList.copyOf(cfg.getStringList("remote", name(), "projects"));
  }

  public boolean createMissingRepos() {
    return cfg.getBoolean("remote", name(), "createMissingRepositories", true);
  }

  public boolean replicatePermissions() {
    return cfg.getBoolean("remote", name(), "replicatePermissions", true);
  }

  public boolean replicateProjectDeletions() {
    return cfg.getBoolean("remote", name(), "replicateProjectDeletions", false);
  }

  public boolean replicateHiddenProjects() {
    return cfg.getBoolean("remote", name(), "replicateHiddenProjects", false);
  }

  /** How a project name fills {@code ${name}} in the URLs: slash (as is), dash or basenameOnly. */
  public String getRemoteNameStyle() {
    // When remoteNameStyle is not set this stub returns null, unlike the replication plugin, which
    // falls back to slash.
    return cfg.getString("remote", name(), "remoteNameStyle");
  }

  public RemoteConfig getRemoteConfig() {
    return remoteConfig;
  }
}
