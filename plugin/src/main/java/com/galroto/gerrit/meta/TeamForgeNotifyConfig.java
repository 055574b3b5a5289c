/*
 * Holds notification settings as a collection of Config entries keyed by id, each with three
 * boolean flags (refUpdates, historyProtection, projectConfig) that start as false.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

public class TeamForgeNotifyConfig {

  /**
   * Identity is the id alone: equals and hashCode ignore the flags, so a set keeps one entry per
   * id.
   */
  public static class Config {
    private boolean refUpdates,
                    historyProtection,
                    projectConfig;
    private final String id;

    public Config(String id) {
      // A null id is rejected because it is the notification subsection name and drives hashCode.
      this.id = Preconditions.checkNotNull(id);
    }

    public String getId() {
      return id;
    }

    public boolean isRefUpdates() {
      return refUpdates;
    }

    public void setRefUpdates(boolean review) {
      this.refUpdates = review;
    }

    public boolean isHistoryProtection() {
      return historyProtection;
    }

    public void setHistoryProtection(boolean review) {
      this.historyProtection = review;
    }

    public boolean isProjectConfig() {
      return projectConfig;
    }

    public void setProjectConfig(boolean verify) {
      this.projectConfig = verify;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return (obj instanceof Config)
          && Objects.equals(id, ((Config) obj).id);
    }
  }

  /**
   * Stored as given without copying; TeamForgeConfig passes an ImmutableSet here.
   */
  private final Collection<Config> config;

  public TeamForgeNotifyConfig(Collection<Config> config) {
    this.config = config;
  }

  public Collection<Config> getConfiguration() {
    return config;
  }

}
