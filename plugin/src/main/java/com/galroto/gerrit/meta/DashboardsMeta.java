/*
 * Builds and holds one pending update of a project's default dashboard. Server.create opens a
 * MetaDataUpdate on the Gerrit project and points a DashboardsConfig at the dashboard ref that
 * DashboardRefProvider gives for the project id and path. It loads the stored dashboard file and
 * returns the update and config together. The caller then commits getConfig() through getUpdate(),
 * and onSave writes the generated default dashboard onto the loaded file under the fixed name
 * DEFAULT_DASHBOARD.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.providers.DashboardRefProvider;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * The default dashboard of a TeamForge project, kept on the project's dashboard ref of its Gerrit
 * parent project, together with the update it is saved through.
 */
public class DashboardsMeta {
  /**
   * File of the default dashboard on the dashboard ref; the project's default dashboard
   * ("<ref>:All  My Changes") names it.
   */
  public static final String DEFAULT_DASHBOARD = "All  My Changes";
  static final String UPDATE_DASHBOARDS_MESSAGE = "Updated dashboards from TeamForge";

  @Singleton
  public static class Server {
    private final MetaDataUpdate.Server metaDataUpdateServer;
    private final DashboardRefProvider dashboardRefProvider;

    @Inject
    Server(MetaDataUpdate.Server metaDataUpdateServer, DashboardRefProvider dashboardRefProvider) {
      this.metaDataUpdateServer = metaDataUpdateServer;
      this.dashboardRefProvider = dashboardRefProvider;
    }

    /**
     * Opens an update of the Gerrit project and loads the dashboard ref of the TeamForge project.
     * The caller saves (and so closes) the update.
     */
    public DashboardsMeta create(String gerritProjectName, String tfProjectId, String projectPath)
        throws IOException, ConfigInvalidException {
      MetaDataUpdate update = metaDataUpdateServer.create(new Project.NameKey(gerritProjectName));
      // Because the message is set here, the onSave fallback applies only if a caller later
      // empties it.
      update.setMessage(UPDATE_DASHBOARDS_MESSAGE);
      DashboardsConfig config = new DashboardsConfig(
          dashboardRefProvider.get(tfProjectId, projectPath), defaultDashboard(gerritProjectName));
      // Loading first is required, because onSave writes into the config read here.
      config.load(update);
      return new DashboardsMeta(update, config);
    }
  }

  /**
   * "All  My Changes": the user's changes in every repository under the project.
   */
  static DashboardPropertiesConfig defaultDashboard(String gerritProjectName) {
    // Limits every section to repositories whose parent is this project, for example
    // "parentproject:tools" for project tools.
    String scope = "parentproject:" + gerritProjectName;
    DashboardPropertiesConfig dashboard = new DashboardPropertiesConfig("All My Changes",
        "My changes in all repositories of " + gerritProjectName, scope);
    // Sections appear in the listed order: open changes the user owns, open changes the user
    // reviews for someone else, then the last ten closed ones of either kind.
    dashboard.setSections(ImmutableList.of(
        new DashboardPropertiesConfig.Section("Outgoing reviews", "is:open owner:self"),
        new DashboardPropertiesConfig.Section("Incoming reviews", "is:open reviewer:self -owner:self"),
        new DashboardPropertiesConfig.Section("Recently closed",
            "is:closed (owner:self OR reviewer:self) limit:10")));
    return dashboard;
  }

  /**
   * The dashboard file on the dashboard ref. Saving writes the default dashboard over the stored
   * one and keeps the other files of the ref.
   */
  static class DashboardsConfig extends VersionedMetaData {
    private final String ref;
    private final DashboardPropertiesConfig dashboard;
    private Config stored;

    DashboardsConfig(String ref, DashboardPropertiesConfig dashboard) {
      this.ref = ref;
      this.dashboard = dashboard;
    }

    @Override
    protected String getRefName() {
      return ref;
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
      stored = readConfig(DEFAULT_DASHBOARD);
    }

    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
      if (Strings.isNullOrEmpty(commit.getMessage())) {
        commit.setMessage(UPDATE_DASHBOARDS_MESSAGE);
      }
      // Writes into the config read on load rather than a fresh one, so the stored file is the
      // base the dashboard is written onto.
      dashboard.write(stored);
      saveConfig(DEFAULT_DASHBOARD, stored);
      return true;
    }
  }

  /**
   * Both fields come from one create call and belong together: the config must be committed
   * through this update.
   */
  private final MetaDataUpdate update;
  private final DashboardsConfig config;

  private DashboardsMeta(MetaDataUpdate update, DashboardsConfig config) {
    this.update = update;
    this.config = config;
  }

  public MetaDataUpdate getUpdate() {
    return update;
  }

  /**
   * Exposed only as VersionedMetaData, so callers can just load or commit it, paired with
   * getUpdate.
   */
  public VersionedMetaData getConfig() {
    return config;
  }
}
