/*
 * Rebuilds the webhook settings stored in a Gerrit project from the configuration held in the
 * remote service. It covers three scopes: a project under TF-Projects, the system project, and a
 * single repository. Each public entry point passes the shared refreshConfiguration a provider
 * that reads JSON through WebhookReader. readConfig turns the list into git-config "remote"
 * subsections with defaults filled in. The result is saved through ConfigurationSaver only when
 * there are hooks to write or stored hooks to clear.
 */
package com.galroto.gerrit.webhooks;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.workers.TeamForgeManagedProjectsEnsurer;
import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebhooksConfigRefresher {
  private static final Logger LOG = LoggerFactory.getLogger(
      WebhooksConfigRefresher.class);

  /* package */
  static final String GIT_ADAPTER = "git";
  /* package */
  static final boolean DEFAULT_SSL_VERIFY = true;
  /* package */
  static final int DEFAULT_CONNECT_TIMEOUT = 5000;
  /* package */
  static final int DEFAULT_READ_TIMEOUT = 30000;
  /* package */
  static final int DEFAULT_MAX_RETRY_COUNT = 1;

  private final WebhookReader reader;
  private final WebhooksProjectConfig.Factory cfgFactory;
  private final ConfigurationSaver.Factory saverFactory;
  private final ProjectCache projects;

  /**
   * Serves both as the id read for the system scope and as the value matched against a filter's
   * servers list.
   */
  private final String externalSystemId;
  /**
   * When false, only the project-scope refresh is skipped; the system and repository scopes ignore
   * this flag.
   */
  private final Boolean syncTfProjectHierarchy;

  @Inject
  WebhooksConfigRefresher(final WebhookReader reader,
                          final WebhooksProjectConfig.Factory cfgFactory,
                          final ConfigurationSaver.Factory saverFactory,
                          final ProjectCache projects,
                          @TeamForgeExternalSystemId final String externalSystemId,
                          @TeamForgeSyncProjectHierarchy final Boolean syncTfProjectHierarchy) {
    this.reader = reader;
    this.cfgFactory = cfgFactory;
    this.saverFactory = saverFactory;
    this.projects = projects;

    this.externalSystemId = externalSystemId;
    this.syncTfProjectHierarchy = syncTfProjectHierarchy;
  }

  /**
   * Targets the Gerrit project "TF-Projects/<projectId>". Example: id "p1" refreshes
   * "TF-Projects/p1".
   */
  public void refreshConfiguration(final String projectId) {
    if (!syncTfProjectHierarchy) {
      LOG.trace("Project hierarchy is disabled therefore webhooks "
          + "are not refreshed for project {}", projectId);
      return;
    }

    final Project.NameKey name = Project.NameKey.parse("TF-Projects/" + projectId);

    // A project missing from the cache is skipped, so nothing is written for it.
    if (projects.get(name) == null) {
      LOG.info("There is no project data for given id {}", projectId);

      return;
    }

    refreshConfiguration(
        projectId,
        name,
        () -> {
          final Optional<ProjectWebhooks> webhooks = reader.read(projectId, name.get(), ProjectWebhooks.class);

          // A missing, null or empty list becomes empty. Later, that clears any hooks already
          // stored for the project.
          if (!webhooks.isPresent() || webhooks.get().webhooks == null || webhooks.get().webhooks.isEmpty()) {
            return Optional.empty();
          }

          final List<ProjectWebhook> relevant = webhooks
              .get()
              .webhooks
              .stream()
              .filter(w -> isWebhookRelevant(w.filter))
              .collect(Collectors.toList());

          // If every hook is filtered out, the result is empty, with the same clearing effect as
          // having no configuration.
          return relevant.isEmpty() ? Optional.empty() : Optional.of(new ProjectWebhooks(relevant));
        });
  }

  /**
   * The system project's hooks are read using this server's external id.
   */
  public void refreshConfiguration() {
    final Project.NameKey systemProject = TeamForgeManagedProjectsEnsurer.NAME_KEY;

    refreshConfiguration(
            externalSystemId,
            systemProject,
            () -> reader.read(externalSystemId, systemProject.get(), Webhooks.class));
  }

  /**
   * A repository's hooks are read using the id from repoData, while the target project comes from
   * parsing repoName.
   */
  public void refreshConfiguration(final String repoName, final RepositoryData repoData) {
    final String id = repoData.getId();

    refreshConfiguration(
        id,
        Project.NameKey.parse(repoName),
        () -> reader.read(id, repoName, Webhooks.class));
  }

  /* package */
  boolean isWebhookRelevant(final ProjectWebhook.Filter filter) {
    // A hook without a filter applies everywhere. Example: adapter "Git" with servers ["s1"] is
    // kept only when externalSystemId is "s1". Adapter "svn" is dropped whatever the servers are.
    // A blank adapter passes the adapter check.
    if (filter == null) {
      return true;
    }

    if (!Strings.isNullOrEmpty(filter.adapter)
        && !GIT_ADAPTER.equals(filter.adapter.toLowerCase())) {
      return false;
    }

    if (filter.servers == null || filter.servers.isEmpty()) {
      return true;
    }

    return filter.servers.contains(externalSystemId);
  }

  <T extends AbstractWebhooks<? extends Webhook>>
  void refreshConfiguration(final String id,
                            final Project.NameKey project,
                            final Provider<Optional<T>> provider) {
    // Shared path for every scope: read, convert, compare, then save. The finally block logs
    // completion and timing even when reading or saving throws.
    LOG.info("Updating webhooks configuration for {}({})", project, id);
    final StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

    try {
      final Optional<WebhooksConfig> destCfg = readConfig(provider.get());
      final WebhooksProjectConfig projectCfg = this.cfgFactory.create(project);

      // Presence decides, not content. Any fetched hooks trigger a write, even when they equal the
      // stored ones. When nothing was fetched and nothing is stored, no commit is made.
      if (isModified(projectCfg, destCfg)) {
        // An absent result stores EMPTY, which removes every remote subsection from the file.
        projectCfg.setProjectConfig(destCfg.isPresent() ? destCfg.get() : WebhooksConfig.EMPTY);

        final ConfigurationSaver saver = this.saverFactory.create(project);
        saver.save(projectCfg);
      }
    } finally {
      LOG.info("Updating webhooks configuration for {}[{}] DONE", project, id);
      stopwatch.stop(String.format("Updating webhooks configuration for %s[%s] took {}", project, id));
    }
  }

  /* package */
  <T extends AbstractWebhooks<? extends Webhook>>
  Optional<WebhooksConfig> readConfig(final Optional<T> def) {
    if (!def.isPresent() || def.get().webhooks == null || def.get().webhooks.isEmpty()) {
      return Optional.empty();
    }

    // Two hooks with the same trimmed url share one subsection, so the later hook overwrites the
    // keys it sets.
    final Config cfg = new Config();
    def.get().webhooks.forEach(remote -> {
      // the url also names the remote subsection in the git config file
      final String url = remote.url.trim();

      cfg.setString(WebhooksConfig.SECTION, url, WebhooksConfig.URL, url);
      cfg.setString(WebhooksConfig.SECTION, url, WebhooksConfig.TYPE,
          Strings.isNullOrEmpty(remote.type) ? WebhooksConstants.TEAMFORGE : remote.type);

      if (remote.eventTypes != null && !remote.eventTypes.isEmpty()) {
        cfg.setStringList(WebhooksConfig.SECTION, url, WebhooksConfig.EVENT, remote.eventTypes);
      }

      // ignoreSslWarnings is the inverse of sslVerify
      cfg.setBoolean(
          WebhooksConfig.SECTION, url, WebhooksConfig.SSL_VERIFY,
          remote.ignoreSslWarnings != null ? !remote.ignoreSslWarnings : DEFAULT_SSL_VERIFY);
      cfg.setInt(WebhooksConfig.SECTION, url, WebhooksConfig.CONNECTION_TIMEOUT,
          remote.connectTimeout != null ? remote.connectTimeout : DEFAULT_CONNECT_TIMEOUT);
      cfg.setInt(WebhooksConfig.SECTION, url, WebhooksConfig.SOCKET_TIMEOUT,
          remote.readTimeout != null ? remote.readTimeout : DEFAULT_READ_TIMEOUT);
      cfg.setInt(WebhooksConfig.SECTION, url, WebhooksConfig.MAX_TRIES,
          remote.maxRetryCount != null ? remote.maxRetryCount : DEFAULT_MAX_RETRY_COUNT);
    });

    return Optional.of(new WebhooksConfig(cfg));
  }

  private boolean isModified(final WebhooksProjectConfig projectCfg,
                             final Optional<WebhooksConfig> destCfg) {
    // This returns false only when no hooks were fetched and the stored config is also empty.
    return destCfg.isPresent() || !projectCfg.isEmpty();
  }
}
