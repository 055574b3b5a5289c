/*
 * Turns history-protection events into Git reference-update events and hands them to the
 * replication queue. onEvent asks HistoryProtectionEvent.clone for a typed copy, ignores events
 * for which it yields absent, and drops PERMANENT_DELETE operations. The nested Event adapter
 * exposes the project, the protection ref and two object ids. It also reports deletes and history
 * rewrites from the operation, so the queue can treat them accordingly.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.events.HistoryProtectionEvent;
import com.google.common.base.Optional;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.api.changes.NotifyHandling;
import com.google.gerrit.extensions.common.AccountInfo;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.ReplicationQueue;

/**
 * Very simple hook listener for building replication trigger events from history protection
 * events
 */
@Singleton
public class HistoryProtectionListener implements EventListener {

    private final ReplicationQueue replicationQueue;

    @Inject
    HistoryProtectionListener(ReplicationQueue replicationQueue) {
        this.replicationQueue = replicationQueue;
    }

    @Override
    public void onEvent(com.google.gerrit.server.events.Event event) {
        Optional<HistoryProtectionEvent> hpEvent = HistoryProtectionEvent.clone(event);

        if (hpEvent.isPresent()) {
            if (HistoryProtectionEvent.Operation.PERMANENT_DELETE.equals(hpEvent.get().operation)) {
                // permanent deletes are not handed to the replication queue
                return;
            }
            // The adapter only wraps the cloned event; each getter reads its fields when the queue
            // calls it.
            replicationQueue.onGitReferenceUpdated(new Event(hpEvent.get()));
        }
    }

    private static class Event implements GitReferenceUpdatedListener.Event {

        private final HistoryProtectionEvent event;

        private Event(HistoryProtectionEvent event) {
            this.event = event;
        }

        @Override
        public String getProjectName() {
            return event.project;
        }

        @Override
        public String getRefName() {
            return event.hpRef;
        }

        /**
         * The event's newSha1 is reported as the ref's previous value and hpSha1 as its new one.
         */
        @Override
        public String getOldObjectId() {
            return event.newSha1;
        }

        @Override
        public String getNewObjectId() {
            return event.hpSha1;
        }

        public boolean isCreate() {
            // we will never need to create a new reference
            return false;
        }

        /**
         * Only DELETE marks a delete; PERMANENT_DELETE never reaches an adapter because onEvent
         * returns before building one.
         */
        public boolean isDelete() {
            return HistoryProtectionEvent.Operation.DELETE.equals(event.operation);
        }

        public boolean isNonFastForward() {
            // non fast forward updates are those which rewrite history
            return HistoryProtectionEvent.Operation.REWRITE.equals(event.operation);
        }

        /**
         * No account is attached, so the updater is null, and notifications are switched off
         * below.
         */
        public AccountInfo getUpdater() {
            return null;
        }

        public NotifyHandling getNotify() {
            return NotifyHandling.NONE;
        }
    }
}
