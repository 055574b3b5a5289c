/*
 * Wraps a Gerrit ref-updated event as a notification. The user is the submitter's username, or the
 * Gerrit server identity's name when no submitter is set.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class PushNotificationEvent extends GerritNotificationEvent<RefUpdatedEvent> {

  @Inject
  protected PushNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                         @Assisted RefUpdatedEvent event) {
    // Only a null submitter triggers the server name; a submitter whose username is null gives a
    // null user.
    super(event, ((RefUpdateAttribute) event.refUpdate.get()).project, event.submitter == null ?
          defaultGerritNameProvider.get().getName() :
          ((AccountAttribute) event.submitter.get()).username);
  }

  public RefUpdateAttribute getCommand() {
    // Cast through the refUpdate supplier's get() on each call, so the returned attribute is
    // whatever that supplier yields at the time.
    return (RefUpdateAttribute) event.refUpdate.get();
  }

  public boolean isMetaRef() {
    // Any ref under refs/meta/, such as refs/meta/config, counts as a meta ref; the match is a
    // plain prefix test on the ref name.
    return getCommand().refName.startsWith("refs/meta/");
  }

  public static interface Factory {
    PushNotificationEvent create(RefUpdatedEvent event);
  }
}
