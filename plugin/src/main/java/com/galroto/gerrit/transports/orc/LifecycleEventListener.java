/*
 * Implemented by OrcNotificationListener, which queues events, and by a no-op in
 * NoOrcNotificationModule.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.server.events.Event;

/**
 * Receives Gerrit events between its start and stop.
 */
public interface LifecycleEventListener {
    void onEvent(Event event);

    void start();

    void stop();
}
