/*
 * Ties the notifiers to the Gerrit lifecycle: start starts every DroppingSchedulerNotifier in the
 * injected DynamicSet, and stop stops each of them, which queues the terminate markers that end
 * their delivery threads.
 */
package com.galroto.gerrit.concurrency;

import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Inject;

public class DroppingSchedulerNotifierLifecycle implements LifecycleListener {

    private final DynamicSet<DroppingSchedulerNotifier> notifiers;

    @Inject
    DroppingSchedulerNotifierLifecycle(final DynamicSet<DroppingSchedulerNotifier> notifiers) {
        this.notifiers = notifiers;
    }

    @Override
    public void start() {
        for(DroppingSchedulerNotifier notifier : notifiers) {
            notifier.start();
        }
    }

    @Override
    public void stop() {
        for(DroppingSchedulerNotifier notifier : notifiers) {
            notifier.stop();
        }
    }
}
