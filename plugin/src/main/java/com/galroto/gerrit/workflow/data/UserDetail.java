/*
 * Tests the current user against one UserFilter: account and group checks through FilterUtils,
 * then three ignore-flag pairs that compare the current user by name with the commit author, the
 * committer and the change owner.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.common.base.Strings;

/**
 * The user the rules are evaluated for, set against the change's author, committer and owner and
 * matched against a rule's UserFilter.
 */
public class UserDetail {
    private final UserDTO currentUser;
    private final UserDTO owner;
    private final PatchSetInfoDTO patchSetInfo;

    public UserDetail(UserDTO currentUser, UserDTO owner, PatchSetInfoDTO patchSetInfo) {
        this.currentUser = currentUser;
        this.owner = owner;
        this.patchSetInfo = patchSetInfo;
    }

    /**
     * A missing filter matches any user. An "ignore X" flag makes the rule not apply when the
     * current user is X, an "ignore non-X" flag when the current user is not X.
     */
    public boolean matches(GerritWorkflow.SubmitRule.UserFilter filter) {
        return filter == null
                || (FilterUtils.matchAccount(filter.getCurrentUser(), currentUser)
                && FilterUtils.matchGroups(filter.getCurrentUserGroup(), currentUser)
                && check(filter.isIgnoreAuthor(), filter.isIgnoreNonAuthor(), patchSetInfo.getAuthor())
                && check(filter.isIgnoreCommitter(), filter.isIgnoreNonCommitter(), patchSetInfo.getCommitter())
                && check(filter.isIgnoreOwner(), filter.isIgnoreNonOwner(), owner));
    }

    /**
     * Null flags count as false. Example: ignoreUser true and the user is the current one gives
     * false; ignoreNonUser true and a different user gives false; both flags unset always give
     * true.
     */
    private boolean check(Boolean ignoreUser, Boolean ignoreNonUser, UserDTO user) {
        boolean same = isSameUser(user);
        return !(Boolean.TRUE.equals(ignoreUser) && same)
                && !(Boolean.TRUE.equals(ignoreNonUser) && !same);
    }

    /**
     * Users are the same when both have a name and the names are equal, case included.
     */
    private boolean isSameUser(UserDTO user) {
        // An author, committer or owner with no name never counts as the current user, so its
        // ignore-non flag excludes the rule.
        return user != null && currentUser != null && !Strings.isNullOrEmpty(user.getName())
                && user.getName().equals(currentUser.getName());
    }
}
