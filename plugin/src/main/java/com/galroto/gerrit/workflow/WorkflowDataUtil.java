/*
 * Turns Gerrit user identities into UserDTOs for the workflow data views.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.data.dto.GerritUserDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;

public final class WorkflowDataUtil {

    public static UserDTO getCurrentUserDTO(CurrentUser currentUser, IdentifiedUser.GenericFactory userFactory) {
        // Only an IdentifiedUser has an account id to look up; any other kind of CurrentUser gets
        // an empty UserDTO rather than an error.
        if (currentUser instanceof IdentifiedUser) {
            return new GerritUserDTO(((IdentifiedUser) currentUser).getAccountId(), userFactory);
        }
        return new UserDTO();
    }

    public static UserDTO getOwner(Account.Id owner, IdentifiedUser.GenericFactory userFactory) {
        return new GerritUserDTO(owner, userFactory);
    }

    private WorkflowDataUtil() {
        //block it
    }
}
