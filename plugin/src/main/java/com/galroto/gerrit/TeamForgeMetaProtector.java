/*
 * Rejects every received ref operation whose ref name is exactly refs/meta/teamforge by throwing
 * ValidationException. Operations on all other refs pass with no messages.
 */
package com.galroto.gerrit;

import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.validators.ValidationException;

import java.util.Collections;
import java.util.List;

/**
 * Protector of refs/meta/teamforge from accessing.
 */
class TeamForgeMetaProtector implements RefOperationValidationListener {

    @Override
    public List<ValidationMessage> onRefOperation(RefReceivedEvent refEvent)
            throws ValidationException {
        // The comparison is exact, so refs below refs/meta/teamforge/ or with a different case are
        // not matched.
        if ("refs/meta/teamforge".equals(refEvent.command.getRefName())) {
            String msg = String.format("Access to %s is prohibited by TeamForge-Sync plugin",
                    "refs/meta/teamforge");
            throw new ValidationException(msg);
        }
        return Collections.emptyList();
    }

}
