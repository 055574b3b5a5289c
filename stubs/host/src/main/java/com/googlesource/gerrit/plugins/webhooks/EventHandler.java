// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.common.base.Strings;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.ProjectEvent;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a project event, queues a post to each remote with a url in the project's
 * {@code <plugin>.config} (parents' remotes included).
 */
class EventHandler implements EventListener {
  private static final Logger LOG = LoggerFactory.getLogger(EventHandler.class);

  private final PluginConfigFactory configFactory;
  private final String pluginName;
  private final RemoteConfig.Factory remoteFactory;
  private final PostTask.Factory taskFactory;

  @Inject
  EventHandler(PluginConfigFactory configFactory, @PluginName String pluginName,
      RemoteConfig.Factory remoteFactory, PostTask.Factory taskFactory) {
    this.configFactory = configFactory;
    this.pluginName = pluginName;
    this.remoteFactory = remoteFactory;
    this.taskFactory = taskFactory;
  }

  @Override
  public void onEvent(Event event) {
    if (!(event instanceof ProjectEvent)) {
      return;
    }
    ProjectEvent projectEvent = (ProjectEvent) event;
    Config cfg;
    try {
      cfg = configFactory.getProjectPluginConfigWithInheritance(
          projectEvent.getProjectNameKey(), pluginName);
    } catch (NoSuchProjectException e) {
      LOG.warn("No project {} for event {}", projectEvent.getProjectNameKey(), event.getType());
      return;
    }
    for (String name : cfg.getSubsections(RemoteConfig.REMOTE)) {
      RemoteConfig remote = remoteFactory.create(cfg, name);
      // A remote without a url is skipped silently here, while the webhooks plugin logs a warning
      // for it before skipping it.
      if (!Strings.isNullOrEmpty(remote.getUrl())) {
        taskFactory.create(projectEvent, remote).schedule();
      }
    }
  }
}
