/*
 * Narrows the Gerrit event wrapper to change events and passes the project name and user straight
 * through.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.events.ChangeEvent;

public abstract class ChangeNotificationEvent<T extends ChangeEvent> extends
      GerritNotificationEvent<T> {
   protected ChangeNotificationEvent(T event, String projectName,
         String username) {
      super(event, projectName, username);
   }
}
