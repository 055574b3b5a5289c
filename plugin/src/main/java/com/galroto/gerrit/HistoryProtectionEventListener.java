/*
 * Receives every Gerrit event, passes only ref updates to HistoryGuard.protect and ignores every
 * other event type.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.workers.HistoryGuard;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;

/**
 * Hands every ref update to the history guard, which backs up rewritten and deleted branches.
 */
public class HistoryProtectionEventListener implements EventListener {
    private final HistoryGuard historyGuard;

    @Inject
    HistoryProtectionEventListener(HistoryGuard historyGuard) {
        this.historyGuard = historyGuard;
    }

    @Override
    public void onEvent(Event event) {
        // protect runs synchronously inside onEvent, so its work delays this listener's return.
        if (event instanceof RefUpdatedEvent) {
            historyGuard.protect((RefUpdatedEvent) event);
        }
    }
}
