/*
 * Versioned metadata for one project's webhook file in refs/meta/config. The constructor reads the
 * current file through the project cache. isEmpty reports on the held config, and setProjectConfig
 * replaces it. onSave writes the held config back as the file named by CONFIG_NAME and evicts the
 * project from the cache, so later lookups see the new file. A project missing from the cache is
 * treated as having an empty config.
 */
package com.galroto.gerrit.webhooks;

import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebhooksProjectConfig extends VersionedMetaData {
  private static final Logger LOG = LoggerFactory.getLogger(WebhooksProjectConfig.class);

  interface Factory {
    WebhooksProjectConfig create(Project.NameKey name);
  }

  private static final String CONFIG_NAME = "teamforge-notification.config";

  private final ProjectCache projects;
  private final Project.NameKey name;
  private WebhooksConfig projectConfig;

  @Inject
  WebhooksProjectConfig(final ProjectCache projects,
                        @Assisted Project.NameKey name) {
    this.projects = projects;
    this.name = name;
    projectConfig = loadProjectConfig();
  }

  public boolean isEmpty() {
    return projectConfig.isEmpty();
  }

  public void setProjectConfig(WebhooksConfig cfg) {
    projectConfig = cfg;
  }

  @Override
  protected String getRefName() {
    return "refs/meta/config";
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    // The returned value is discarded, so the config passed to setProjectConfig is still the one
    // written when ConfigurationSaver.save loads before committing.
    loadProjectConfig();
  }

  @Override
  protected boolean onSave(final CommitBuilder commit) throws IOException, ConfigInvalidException {
    // A message set by the caller is kept; only a blank one gets the default.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Update webhooks configuration\n");
    }

    saveConfig(CONFIG_NAME, projectConfig.getConfig());

    // Eviction makes the next cache lookup reload the project, so loadProjectConfig then reads the
    // file just written.
    projects.evict(name);

    return true;
  }

  private WebhooksConfig loadProjectConfig() {
    final ProjectState state = projects.get(name);

    if (state == null) {
      LOG.error("Project {} doesn't exist", name);
      return WebhooksConfig.EMPTY;
    }

    return new WebhooksConfig(state.getConfig(CONFIG_NAME).get());
  }
}
