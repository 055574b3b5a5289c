/*
 * Holds one project's notification transports together with the notify-config entries they came
 * from. It also wraps the named Gerrit loading cache that stores these per project key.
 * ConfigLoader fills the cache on a miss, callers read through Cache.get, and invalidate drops an
 * entry so the next get reloads it.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;

public class ProjectForumNotificationConfig {
   private final Iterable<NotificationTransport> transports;
   private final Collection<TeamForgeNotifyConfig.Config> configs;

   @Singleton
   public static class Cache {
      private static final String CACHE_NAME = "project_forum_notification_config";

      public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper
            .module(CACHE_NAME, Project.NameKey.class,
                  ProjectForumNotificationConfig.class, ConfigLoader.class);
      private final LoadingCache<Project.NameKey, ProjectForumNotificationConfig> cache;

      @Inject
      Cache(
            @Named(CACHE_NAME) LoadingCache<Project.NameKey, ProjectForumNotificationConfig> cache) {
         this.cache = cache;
      }

      public ProjectForumNotificationConfig get(Project.NameKey key) {
         // getUnchecked runs ConfigLoader.load on a miss and rethrows a checked failure wrapped in
         // an unchecked exception, so callers need no throws clause.
         return cache.getUnchecked(key);
      }

      public void invalidate(Project.NameKey key) {
         cache.invalidate(key);
      }
   }

   /**
    * Package-private, so only code in this package, such as ConfigLoader, creates instances.
    */
   ProjectForumNotificationConfig(Iterable<NotificationTransport> transports,
         Collection<TeamForgeNotifyConfig.Config> configs) {
      this.transports = transports;
      this.configs = configs;
   }

   public Iterable<NotificationTransport> getTransports() {
      return transports;
   }

   public Collection<TeamForgeNotifyConfig.Config> getConfigs() {
      return configs;
   }
}
