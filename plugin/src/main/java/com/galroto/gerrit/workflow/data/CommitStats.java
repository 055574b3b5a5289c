/*
 * Tests a patch set's size figures from PatchListDTO against a CommitStatsFilter, one min/max pair
 * each for inserted lines, deleted lines and modified files, through FilterUtils.checkBoundary.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;

/**
 * Inserted and deleted lines and modified files of a patch set, matched against a rule's
 * CommitStatsFilter.
 */
public class CommitStats {
    private final PatchListDTO patchList;

    public CommitStats(PatchListDTO patchList) {
        this.patchList = patchList;
    }

    /**
     * A missing filter matches any patch set; bounds are inclusive and an absent bound is open.
     */
    public boolean matches(GerritWorkflow.SubmitRule.CommitStatsFilter filter) {
        // Every pair must pass; e.g. with min 1 and max 10 lines inserted, 10 passes and 11 fails,
        // and the deleted-line and file counts are then not checked.
        return filter == null
                || (FilterUtils.checkBoundary(filter.getMinLinesInserted(), filter.getMaxLinesInserted(),
                        patchList.getLinesInserted())
                && FilterUtils.checkBoundary(filter.getMinLinesDeleted(), filter.getMaxLinesDeleted(),
                        patchList.getLinesDeleted())
                && FilterUtils.checkBoundary(filter.getMinFilesModified(), filter.getMaxFilesModified(),
                        patchList.getFilesModified()));
    }
}
