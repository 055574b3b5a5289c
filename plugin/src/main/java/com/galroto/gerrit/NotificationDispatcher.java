/*
 * Queues each event as a task that asks ProjectNotificationConfigProvider for the event's
 * transports and calls process on each of them in turn. The nested Module registers the dispatcher
 * as a lifecycle listener, so Gerrit starts and stops it with the plugin.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.config.ProjectNotificationConfigProvider;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each notification event to every transport configured for its project, on a thread of
 * its own so that Gerrit's event delivery does not wait for TeamForge.
 */
@Singleton
public class NotificationDispatcher extends ExecutorLifecycleListener {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationDispatcher.class);

    public static class Module extends LifecycleModule {
        @Override
        protected void configure() {
            listener().to(NotificationDispatcher.class);
        }
    }

    private final ProjectNotificationConfigProvider configProvider;

    @Inject
    NotificationDispatcher(ProjectNotificationConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    public void dispatch(final NotificationEvent event) {
        // dispatch returns right after submitting the task. The Future is discarded, so failures
        // show up only in the log below.
        executor.submit(() -> {
            try {
                // A RuntimeException from the provider or from any transport ends the loop, so the
                // remaining transports get nothing for this event; later events still run.
                for (NotificationTransport transport : configProvider.get(event)) {
                    transport.process(event);
                }
            } catch (RuntimeException e) {
                LOG.error("Dispatching notification {} failed", event, e);
            }
        });
    }

    @Override
    protected ExecutorService createExecutor() {
        // A single thread runs the tasks one at a time, in the order they were submitted.
        return Executors.newSingleThreadExecutor(
                new NamedThreadsFactory("TeamForge-Notification dispatcher"));
    }
}
