/*
 * Gathers the data submit rules are judged against for one change and wraps it in a
 * SubmitRuleConverter. Gerrit's patch list, patch set info, change and votes are first wrapped in
 * DTOs, which then feed the change, commit, stats, user and voting views handed to the converter.
 * Everything is built in the constructor. Each call for an unmarshaller returns a new one, while
 * the converter is the same object every time.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.data.dto.GerritChangeDTO;
import com.galroto.gerrit.workflow.data.dto.GerritPatchListDTO;
import com.galroto.gerrit.workflow.data.dto.GerritPatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.GerritVotesSetDTO;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.query.change.ChangeData;

public class Workflow {

    private final SubmitRuleConverter submitRuleConverter;

    public Workflow(PatchList patchList, PatchSetInfo patchSetInfo, ChangeControl changeControl,
            ChangeData changeData, IdentifiedUser.GenericFactory userFactory) {
        Change change = changeControl.getChange();
        // One patch set info DTO is shared by the commit, user and voting views, and one patch
        // list DTO by the commit and stats views.
        PatchSetInfoDTO patchSetInfoDTO = new GerritPatchSetInfoDTO(patchSetInfo, userFactory);
        PatchListDTO patchListDTO = new GerritPatchListDTO(patchList);
        GerritChangeDTO changeDetailDTO = new GerritChangeDTO(change, userFactory);

        ChangeDetail changeDetail = new ChangeDetail(changeDetailDTO);
        CommitDetail commitDetail = new CommitDetail(patchSetInfoDTO, patchListDTO);
        CommitStats commitStats = new CommitStats(patchListDTO);

        // The acting user may not be tied to an account; WorkflowDataUtil then returns an empty
        // UserDTO instead of failing.
        UserDTO currentUserDTO = WorkflowDataUtil.getCurrentUserDTO(changeControl.getUser(), userFactory);
        UserDetail userDetail = new UserDetail(currentUserDTO, changeDetailDTO.getOwner(), patchSetInfoDTO);

        VotesSetDTO votesSetDTO = new GerritVotesSetDTO(changeData, userFactory);
        // A second owner DTO is built here from the change's owner account for the voting view,
        // separate from the owner UserDetail takes from the change DTO.
        UserDTO owner = WorkflowDataUtil.getOwner(change.getOwner(), userFactory);

        VotingDetails votingDetails = new VotingDetails(patchSetInfoDTO, votesSetDTO, owner);
        submitRuleConverter = new SubmitRuleConverter(changeDetail, commitDetail, commitStats, userDetail,
                votingDetails);

    }

    public GerritWorkflowUnmarshaller getUnmarshaller() {
        // A new unmarshaller per call, so callers share no unmarshaller state.
        return new GerritWorkflowUnmarshaller();
    }

    public SubmitRuleConverter getSubmitRulesCoverter() {
        // Always the converter built in the constructor, bound to that one change's data.
        return submitRuleConverter;
    }

}
