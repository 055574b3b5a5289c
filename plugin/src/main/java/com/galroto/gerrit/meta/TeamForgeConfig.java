/*
 * Versioned metadata kept in project.config on refs/meta/teamforge, loaded into and saved from the
 * TeamForgeRepoConfig held by a TeamForgeRepoConfigUpdate. read builds the object and loads either
 * the ref tip or a given commit, after which VersionedMetaData calls onLoad. onLoad copies the
 * historyProtection flag, the repository category and one notification entry per subsection into
 * that shared object. onSave writes the same object back and replaces all notification
 * subsections, so edits made to it between load and commit are what get stored.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;

public class TeamForgeConfig extends VersionedMetaData {
  public static final String REF_TEAMFORGE = "refs/meta/teamforge";

  public static TeamForgeConfig read(TeamForgeRepoConfigUpdate update) throws IOException, ConfigInvalidException {
    TeamForgeConfig r = new TeamForgeConfig(update);
    r.load(update);
    return r;
  }

  /**
   * Loads the state at the given commit id instead of the current ref tip.
   */
  public static TeamForgeConfig read(TeamForgeRepoConfigUpdate update, ObjectId id) throws IOException,
     ConfigInvalidException {
    TeamForgeConfig r = new TeamForgeConfig(update);
    r.load(update, id);
    return r;
  }

  private static final String PROJECT_CONFIG = "project.config";
  private static final String PROJECT = "project";
  private static final String REF_UPDATES = "refUpdates";
  private static final String NOTIFICATION = "notification";
  private static final String HISTORY_PROTECT = "historyProtection";
  private static final String PROJ_CONFIG = "projectConfiguration";
  private static final String REPO_CATEGORY = "repositoryCategory";

  /**
   * Shared with the update: onLoad mutates this instance in place and onSave reads from it.
   */
  private final TeamForgeRepoConfig tfMetaData;

  public TeamForgeConfig(TeamForgeRepoConfigUpdate update) {
    this.tfMetaData = update.getTfRepoConfig();
  }

  @Override
  protected String getRefName() {
    return REF_TEAMFORGE;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    Config projectConfig = readConfig(PROJECT_CONFIG);

    TeamForgeRepoConfig metaData = tfMetaData;

    // A missing historyProtection key reads as false.
    metaData.setHistoryProtect(
            projectConfig.getBoolean(PROJECT, HISTORY_PROTECT, false));

    metaData.setRepoCategory(projectConfig.getString(PROJECT, null, REPO_CATEGORY));

    Set<String> notifications = projectConfig.getSubsections(
        NOTIFICATION);

    ImmutableSet.Builder<TeamForgeNotifyConfig.Config> notifiConfigs = ImmutableSet.builder();
    // Each notification subsection name becomes the id of one Config, and any of its three flags
    // that is absent reads as false. For example, a subsection x holding only refUpdates = true
    // gives id x with just refUpdates set.
    for (String forumName : notifications) {
      TeamForgeNotifyConfig.Config config = new TeamForgeNotifyConfig.Config(forumName);
      notifiConfigs.add(config);

      config.setRefUpdates(getNotifyConf(projectConfig, forumName, REF_UPDATES));
      config.setHistoryProtection(getNotifyConf(projectConfig, forumName,
          HISTORY_PROTECT));
      config.setProjectConfig(getNotifyConf(projectConfig, forumName,
          PROJ_CONFIG));

    }
    metaData.setNotificationMetaData(new TeamForgeNotifyConfig(
        notifiConfigs.build()));
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException,
     ConfigInvalidException {
    // The default message is used only when the caller left the commit message null or empty.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Updated configuration from TeamForge");
    }

    TeamForgeRepoConfig metaData = tfMetaData;


    // Re-reading the file keeps any keys this class does not manage; only the project and
    // notification keys below are changed.
    Config projectConfig = readConfig(PROJECT_CONFIG);
    set(projectConfig, PROJECT, null, HISTORY_PROTECT,
        metaData.getHistoryProtect());
    set(projectConfig, PROJECT, null, REPO_CATEGORY,
            metaData.getRepoCategory());

    // Removing every existing notification subsection first makes the saved set match
    // getNotifyMetaData exactly, so entries that were dropped disappear.
    for (String subSection : projectConfig.getSubsections(NOTIFICATION)) {
      projectConfig.unsetSection(NOTIFICATION, subSection);
    }

    for (TeamForgeNotifyConfig.Config notifiConf : metaData.getNotifyMetaData().getConfiguration()) {
      String subSection = notifiConf.getId();
      setNotifyConf(projectConfig, subSection,
        REF_UPDATES, notifiConf.isRefUpdates());
      setNotifyConf(projectConfig, subSection,
        HISTORY_PROTECT, notifiConf.isHistoryProtection());
      setNotifyConf(projectConfig, subSection,
        PROJ_CONFIG, notifiConf.isProjectConfig());
    }

    saveConfig(PROJECT_CONFIG, projectConfig);
    // Returning true tells VersionedMetaData there is content to commit.
    return true;
  }

  private boolean getNotifyConf(Config projectConfig, String subSection,
     String name) {
    return projectConfig.getBoolean(NOTIFICATION, subSection, name, false);
  }

  private void setNotifyConf(Config projectConfig, String subSection,
     String name, boolean value) {
    projectConfig.setBoolean(NOTIFICATION, subSection, name, value);
  }

}
