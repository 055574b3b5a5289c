/*
 * Tests a patch set's commit data against one CommitDetailFilter; message, author and committer
 * come from PatchSetInfoDTO, changed file names from PatchListDTO, and each check is handed to
 * FilterUtils.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;

/**
 * Message, changed files, author and committer of a commit, matched against a rule's
 * CommitDetailFilter.
 */
public class CommitDetail {
    private final PatchSetInfoDTO patchSetInfo;
    private final PatchListDTO patchList;

    public CommitDetail(PatchSetInfoDTO patchSetInfo, PatchListDTO patchList) {
        this.patchSetInfo = patchSetInfo;
        this.patchList = patchList;
    }

    /**
     * A missing filter matches any commit. The file pattern needs one changed file to match.
     */
    public boolean matches(GerritWorkflow.SubmitRule.CommitDetailFilter filter) {
        // All six checks must hold and evaluation stops at the first that fails; author and
        // committer are each tested both as a single account and by group membership.
        return filter == null
                || (FilterUtils.matchPattern(filter.getCommitMessagePattern(), patchSetInfo.getMessage())
                && FilterUtils.matchPattern(filter.getCommitDeltaFilePattern(), patchList.getFiles())
                && FilterUtils.matchAccount(filter.getCommitter(), patchSetInfo.getCommitter())
                && FilterUtils.matchGroups(filter.getCommitterGroup(), patchSetInfo.getCommitter())
                && FilterUtils.matchAccount(filter.getAuthor(), patchSetInfo.getAuthor())
                && FilterUtils.matchGroups(filter.getAuthorGroup(), patchSetInfo.getAuthor()));
    }
}
