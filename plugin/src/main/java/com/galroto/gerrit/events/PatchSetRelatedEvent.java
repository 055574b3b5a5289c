/*
 * Base for patch-set events bound for the review orchestration queue. It takes the project from
 * the change attribute and the user from the patch set's uploader.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.data.PatchSetAttribute;
import com.google.gerrit.server.events.PatchSetEvent;

public abstract class PatchSetRelatedEvent<T extends PatchSetEvent> extends
      ChangeNotificationEvent<T> implements OrcEvent {
   protected PatchSetRelatedEvent(T event,
         GerritPersonIdentProvider defaultGerritNameProvider) {
      // The casts read the change and patch set through get() on each access; when the uploader is
      // null, the name from the Gerrit person-ident provider is used as user instead.
      super(event, ((ChangeAttribute) event.change.get()).project,
            ((PatchSetAttribute) event.patchSet.get()).uploader != null
                  ? ((PatchSetAttribute) event.patchSet.get()).uploader.username
                  : defaultGerritNameProvider.get().getName());
   }

   @Override
   public QueueType getQueueType() {
      return OrcEvent.QueueType.REVIEW;
   }

   @Override
   public String getProjectName() {
      // Reads the project from the change attribute again instead of using the value passed to the
      // superclass; both come from the same field.
      return ((ChangeAttribute) event.change.get()).project;
   }
}
