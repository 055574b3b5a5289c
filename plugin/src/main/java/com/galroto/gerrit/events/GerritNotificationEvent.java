/*
 * Keeps the original Gerrit event beside the project and user names held by the base notification,
 * so subclasses and callers can still read the event's own fields.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.NotificationEvent;
import com.google.gerrit.server.events.Event;

public class GerritNotificationEvent<T extends Event> extends NotificationEvent {
   protected final T event;

   protected GerritNotificationEvent(T event, String projectName,
         String username) {
      super(projectName, username);
      this.event = event;
   }

   public T getEvent() {
      return event;
   }
}
