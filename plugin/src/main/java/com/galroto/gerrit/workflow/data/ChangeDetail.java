/*
 * Wraps a ChangeDTO and tests it against one ChangeDetailFilter, passing each part to FilterUtils:
 * branch and topic patterns, owner account and owner groups.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.ChangeDTO;

/**
 * Branch, topic and owner of a change, matched against a rule's ChangeDetailFilter.
 */
public class ChangeDetail {
    private final ChangeDTO change;

    public ChangeDetail(ChangeDTO change) {
        this.change = change;
    }

    /**
     * A missing filter matches any change; otherwise every configured part must match.
     */
    public boolean matches(GerritWorkflow.SubmitRule.ChangeDetailFilter filter) {
        // The checks short-circuit left to right, so the first failing part decides and later ones
        // are not evaluated.
        return filter == null
                || (FilterUtils.matchPattern(filter.getBranchPattern(), change.getBranch())
                && FilterUtils.matchPattern(filter.getChangeTopicPattern(), change.getTopic())
                && FilterUtils.matchAccount(filter.getChangeOwner(), change.getOwner())
                && FilterUtils.matchGroups(filter.getChangeOwnerGroup(), change.getOwner()));
    }
}
