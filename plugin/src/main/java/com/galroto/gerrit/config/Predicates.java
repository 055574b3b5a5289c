/*
 * Builds java.util.function predicates that match transport factories and notify-config entries
 * against a forum id; both return false for a null input instead of throwing.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;

import java.util.function.Predicate;

public final class Predicates {
   public static final Predicate<NotificationTransportFactory> canHandle(
         String forumId) {
      return new Predicate<NotificationTransportFactory>() {
         public boolean test(NotificationTransportFactory form) {
            return form != null && form.canHandle(forumId);
         }
      };
   }

   public static final Predicate<TeamForgeNotifyConfig.Config> forumConfig(
         String forumId) {
      return new Predicate<TeamForgeNotifyConfig.Config>() {
         public boolean test(TeamForgeNotifyConfig.Config config) {
            // Compares with equals on the entry's id, so a null forumId gives false while a null
            // id on the entry throws NullPointerException.
            return config != null && config.getId().equals(forumId);
         }
      };
   }
}
