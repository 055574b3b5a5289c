/*
 * Filters the event stream by type only and leaves ref-name filtering to the restorer.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;

/**
 * Hands ref updates replicated to this replica to the group restorer, which acts on
 * refs/meta/config only.
 */
class ConfigRefUpdatedListener implements EventListener {
  private final InternalGroupRestorer restorer;

  @Inject
  ConfigRefUpdatedListener(InternalGroupRestorer restorer) {
    this.restorer = restorer;
  }

  @Override
  public void onEvent(Event event) {
    // Other event types, such as change events, are ignored.
    if (event instanceof RefUpdatedEvent) {
      restorer.restore((RefUpdatedEvent) event);
    }
  }
}
