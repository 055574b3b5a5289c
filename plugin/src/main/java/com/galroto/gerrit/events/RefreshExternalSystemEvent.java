/*
 * Payload-free event that carries only its type, asking listeners to refresh an external system.
 * clone maps an instance of the same-named class, possibly from another class loader, to one of
 * this loader's class.
 */
package com.galroto.gerrit.events;

import com.google.common.base.Optional;
import com.google.gerrit.server.events.Event;

public class RefreshExternalSystemEvent extends Event {

  public static final String TYPE = "refresh-external-system";

  public RefreshExternalSystemEvent() {
    super(TYPE);
  }

  public static Optional<RefreshExternalSystemEvent> clone(Event src) {
    if (!RefreshExternalSystemEvent.class.getName().equals(src.getClass().getName())) {
        return Optional.absent();
    }

    // Nothing needs copying, since the event has no fields beyond its type.
    return Optional.of(new RefreshExternalSystemEvent());
  }

}
