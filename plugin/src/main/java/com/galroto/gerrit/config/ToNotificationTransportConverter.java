/*
 * Turns one notify-config entry into a transport by searching the registered factory set for one
 * that accepts the entry's forum id.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Streams;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class ToNotificationTransportConverter implements
      Function<TeamForgeNotifyConfig.Config, Optional<NotificationTransport>> {
   private final DynamicSet<NotificationTransportFactory> factories;

   @Inject
   ToNotificationTransportConverter(
         DynamicSet<NotificationTransportFactory> factories) {
      this.factories = factories;
   }

   public Optional<NotificationTransport> apply(TeamForgeNotifyConfig.Config input) {
      String forumId = input.getId();
      java.util.Optional<NotificationTransportFactory> factory = Streams
            .stream(factories).filter(Predicates.canHandle(forumId)).findAny();
      if (factory.isPresent()) {
         return Optional.of(factory.get().create(forumId));
      }
      // Returning absent rather than null lets ConfigLoader drop forum ids that no factory
      // supports.
      return Optional.absent();
   }
}
