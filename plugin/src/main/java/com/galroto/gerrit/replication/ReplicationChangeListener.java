/*
 * Passes replication-plugin events on to the status reporter: a scheduled replication opens an
 * entry with start, and a finished ref replication closes it with completed.
 */
package com.galroto.gerrit.replication;

import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.RefReplicatedEvent;
import com.googlesource.gerrit.plugins.replication.ReplicationScheduledEvent;

@Singleton
/**
 * Forwards replication events to the replication status reporter
 */
class ReplicationChangeListener implements EventListener {

    private final ReplicationStatusReporter reporter;

    @Inject
    ReplicationChangeListener(ReplicationStatusReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onEvent(Event event) {

        // Any other event type matches neither branch and is ignored; each cast follows its own
        // instanceof test.
        if (event instanceof ReplicationScheduledEvent) {
            ReplicationScheduledEvent e = (ReplicationScheduledEvent) event;
            reporter.start(e);
        } else if (event instanceof RefReplicatedEvent) {
            RefReplicatedEvent e = (RefReplicatedEvent) event;
            reporter.completed(e);
        }
    }
}
