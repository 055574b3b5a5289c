/*
 * Passes every ref operation Gerrit validates to HistoryGuard.validateForProtection and returns
 * the guard's messages unchanged.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.workers.HistoryGuard;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;

import java.util.List;

/**
 * Guards the backup refs: every ref operation is checked by the history guard before it is done.
 */
public class HistoryProtectionValidationListener implements RefOperationValidationListener {
    private final HistoryGuard historyGuard;

    @Inject
    HistoryProtectionValidationListener(HistoryGuard historyGuard) {
        this.historyGuard = historyGuard;
    }

    @Override
    public List<ValidationMessage> onRefOperation(RefReceivedEvent refEvent) throws ValidationException {
        // A ValidationException thrown by the guard propagates to Gerrit, which then rejects the
        // operation; a returned list only adds messages.
        return historyGuard.validateForProtection(refEvent);
    }
}
