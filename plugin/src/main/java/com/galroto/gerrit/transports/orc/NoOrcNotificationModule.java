/*
 * Binds the @OrcNotificationsSupported listener and push dispatcher to do-nothing instances. Code
 * that injects them then works unchanged when ORC notifications are off.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.google.gerrit.server.events.Event;
import com.google.inject.AbstractModule;

/**
 * Installed instead of OrcNotificationModule when ORC notifications are off: events and pushes
 * go nowhere.
 */
public class NoOrcNotificationModule extends AbstractModule {
    /**
     * A single shared instance that ignores every event and has no thread to start or stop.
     */
    private static final LifecycleEventListener NO_OP = new LifecycleEventListener() {
        @Override
        public void onEvent(Event event) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    };

    @Override
    protected void configure() {
        // The annotation is part of the binding key; injecting the unannotated types would not
        // find these instances.
        bind(LifecycleEventListener.class).annotatedWith(OrcNotificationsSupported.class)
                .toInstance(NO_OP);
        bind(PushNotificationDispatcher.class).annotatedWith(OrcNotificationsSupported.class)
                .toInstance(PushNotificationDispatcher.NO_OP);
    }
}
