/*
 * Plain mutable bean: each getter returns what its setter last stored, with the defaults given at
 * the fields.
 */
package com.galroto.gerrit.meta;

import com.google.common.collect.ImmutableSet;

/**
 * TeamForge configuration of a repository, kept in project.config on refs/meta/teamforge.
 * TeamForgeConfig fills it on load and writes it back on save.
 */
public class TeamForgeRepoConfig {
  /**
   * Before any setter is called, history protection is off and the repo category is null.
   */
  private boolean historyProtect;
  private String repoCategory;
  /**
   * Starts as an empty set of notify configs, so getNotifyMetaData returns a usable value until a
   * caller sets another.
   */
  private TeamForgeNotifyConfig notifyMetaData =
      new TeamForgeNotifyConfig(ImmutableSet.<TeamForgeNotifyConfig.Config>of());

  public boolean getHistoryProtect() {
    return historyProtect;
  }

  public void setHistoryProtect(boolean historyProtect) {
    this.historyProtect = historyProtect;
  }

  public String getRepoCategory() {
    return repoCategory;
  }

  public void setRepoCategory(String repoCategory) {
    this.repoCategory = repoCategory;
  }

  public TeamForgeNotifyConfig getNotifyMetaData() {
    return notifyMetaData;
  }

  public void setNotificationMetaData(TeamForgeNotifyConfig notifyMetaData) {
    this.notifyMetaData = notifyMetaData;
  }
}
