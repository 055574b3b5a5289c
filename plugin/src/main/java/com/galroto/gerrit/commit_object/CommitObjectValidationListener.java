/*
 * Gerrit calls this listener for every commit received by a push, and it only delegates to the
 * injected validator.
 */
package com.galroto.gerrit.commit_object;

import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationListener;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * Asks TeamForge about every commit received by a push.
 */
@Singleton
class CommitObjectValidationListener implements CommitValidationListener {
    private final TeamForgeCommitObjectValidator validator;

    @Inject
    CommitObjectValidationListener(TeamForgeCommitObjectValidator validator) {
        this.validator = validator;
    }

    /**
     * The returned messages are shown to the pusher, and a CommitValidationException thrown by the
     * validator rejects the commit.
     */
    @Override
    public List<CommitValidationMessage> onCommitReceived(CommitReceivedEvent receiveEvent)
            throws CommitValidationException {
        return validator.validateCommitObject(receiveEvent);
    }
}
