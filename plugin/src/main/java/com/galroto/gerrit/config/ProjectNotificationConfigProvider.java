/*
 * Finds the notification transports for an event by turning the event's project name into a
 * project key and reading the shared per-project cache, which loads the configuration on first
 * use.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.NotificationTransport;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ProjectNotificationConfigProvider {

   private final ProjectForumNotificationConfig.Cache forumCache;

   @Inject
   ProjectNotificationConfigProvider(
         ProjectForumNotificationConfig.Cache forumCache) {
      this.forumCache = forumCache;
   }

   public Iterable<NotificationTransport> get(NotificationEvent event) {
      // A failed configuration load reaches the caller here as an unchecked exception from the
      // cache.
      ProjectForumNotificationConfig notificationConfig = forumCache
            .get(new Project.NameKey(event.getProject()));
      return notificationConfig.getTransports();
   }
}
