/*
 * Builds a project's notification settings when the cache misses. It reads the project's notify
 * configuration through the refs-meta provider and turns each forum entry into a transport when
 * some registered factory accepts it. It then pairs those transports with the raw entries.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import java.util.Collection;

class ConfigLoader
   extends CacheLoader<Project.NameKey, ProjectForumNotificationConfig> {
   private final RefsMetaProvider refsMetaProvider;
   private final ToNotificationTransportConverter toNotificationTransport;

   @Inject
   ConfigLoader(
      RefsMetaProvider refsMetaProvider,
      ToNotificationTransportConverter toNotificationTransport) {
      this.refsMetaProvider = refsMetaProvider;
      this.toNotificationTransport = toNotificationTransport;
   }

   @Override
   public ProjectForumNotificationConfig load(Project.NameKey key) throws Exception {
      RefsMetaProvider.RefsMeta.TeamForge teamForge = refsMetaProvider.getTeamForge(key);

      TeamForgeNotifyConfig notifiConfig = teamForge.repoConfig()
                                                    .getNotifyMetaData();

      Collection<TeamForgeNotifyConfig.Config> configs = notifiConfig.getConfiguration();

      // Iterables.transform returns a lazy view that calls the converter per entry when iterated;
      // entries no factory handles convert to absent before Optionals.getValues sees them.
      Iterable<NotificationTransport> transports = Optionals.getValues(Iterables
            .transform(configs, toNotificationTransport));

      return new ProjectForumNotificationConfig(transports, configs);
   }
}
