package com.galroto.gerrit;

import com.galroto.gerrit.workers.TeamForgeGerritMappingsUpdater;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationListener;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class GerritCommitValidationListener implements
        CommitValidationListener {

    private final TeamForgeGerritMappingsUpdater mappingsValidator;

    @Inject
    GerritCommitValidationListener(TeamForgeGerritMappingsUpdater mappingsValidator) {
        this.mappingsValidator = mappingsValidator;
    }

    /**
     * Returns every message the mappings updater produces for this commit. An exception from
     * validate propagates to Gerrit.
     */
    @Override
    public List<CommitValidationMessage> onCommitReceived(
            CommitReceivedEvent receiveEvent) throws CommitValidationException {

        List<CommitValidationMessage> msgs = new ArrayList<>();
        msgs.addAll(mappingsValidator.validate(receiveEvent));
        return msgs;
    }

    /**
     * True asks Gerrit to hand every commit to this listener, not only ones it would otherwise
     * treat as already validated. Stock Gerrit 2.14 has no such question and never calls it.
     */
    public boolean shouldValidateAllCommits() {
        return true;
    }

}
