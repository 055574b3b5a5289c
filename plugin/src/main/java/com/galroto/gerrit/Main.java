/*
 * Runs a workflow outside Prolog, against fixed sample change data, and prints each rule result's
 * action and label. The converter it builds from DTOs has default users, apart from a current user
 * "userC" with an empty set. It also has a topic change on master, three changed files with 10
 * insertions and 5 deletions, and no votes. The embedded XML goes through the same unmarshaller
 * and Engine.processWorkflow call that the workflow/2 predicate uses. If the XML does not
 * unmarshal, the program prints it and exits with status -1 before any rule runs.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.Engine;
import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.data.dto.ChangeDTO;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;

public class Main {

	public static void main(String[] args) {
		
		SubmitRuleConverter converter = getSubmitConverterPopulatedWithData();
		GerritWorkflowUnmarshaller gwu = new GerritWorkflowUnmarshaller();
		String xml = get1plus1is2forCodeReview();
		Optional<GerritWorkflow> gw = gwu.unmarshal(xml);
		if (!gw.isPresent()) {
			// The %n separators put the XML on its own line so the rejected document is easy to
			// inspect.
			System.out.println(String.format("Unable to validate xml: %n%s%n", xml));
			System.exit(-1);
		}
		// Results are printed in the order the engine returns them.
		Iterable<RuleResult> results = Engine.processWorkflow(gw.get(), converter);
		for (RuleResult rr : results) {
			System.out.println(String.format("Rule: %s, %s", rr.getAction(), rr.getLabel()));
		}
		
	}
	
	private static SubmitRuleConverter getSubmitConverterPopulatedWithData() {
		
		// The author, committer and owner use no-argument constructors, so only the current user
		// carries a name.
		UserDTO author = new UserDTO();
		UserDTO committer = new UserDTO();
		UserDTO currentUser = new UserDTO("userC", ImmutableSet.of());
		UserDTO owner = new UserDTO();

		ImmutableList<String> files = ImmutableList.<String>builder().
			add("FileA.txt").
			add("FileB.txt").
			add("FileC.txt").
			build();
		
		// One patch list feeds the commit detail, the commit stats and the patch set info checks,
		// keeping the line counts and file list consistent.
		PatchListDTO patchSetList = new PatchListDTO.Builder().linesDeleted(5).linesInserted(10).files(files).build();
		PatchSetInfoDTO patchSetInfo = new PatchSetInfoDTO.Builder().
				author(author).
				committer(committer).
				message("CommitMessage").
				build();
		// An empty vote set means every VotingCondition is evaluated with no votes cast.
		ImmutableSet<VoteDTO> votes = ImmutableSet.of();

		ChangeDTO change =  new ChangeDTO.Builder().
				owner(owner).
				branch("refs/head/master").
				topic("topic").
				build();

		ChangeDetail changeDetail = new ChangeDetail(change);
		CommitDetail commitDetail = new CommitDetail(patchSetInfo, patchSetList);
		CommitStats commitStats = new CommitStats(patchSetList);
		// The current user, the change's owner and the patch set info are combined so user-based
		// conditions can compare them.
		UserDetail userDetail = new UserDetail(currentUser, change.getOwner(), patchSetInfo);
		VotesSetDTO votesList = new VotesSetDTO(votes);
		VotingDetails votingDetails = new VotingDetails(patchSetInfo, votesList, owner);
		
		// The argument order must match SubmitRuleConverter's constructor: change, commit, stats,
		// user, then voting details.
		return new SubmitRuleConverter( 
				changeDetail, commitDetail, commitStats, userDetail, votingDetails);
	}

	/**
	 * Three submit rules. The first allows submit when Code-Review votes in -2..2 sum to at least
	 * 2 and Verified is +1. The second blocks on Verified -1. The third blocks on Code-Review -2.
	 */
	private static String get1plus1is2forCodeReview() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cn:GerritWorkflow enableVerification=\"true\" enableCodeReview=\"true\" description=\"1+1=2-Code-Review\" name=\"1+1 = 2 for Code-Review\" version=\"1\" xsi:schemaLocation=\"http://www.collab.net/gerritworkflow gerritworkflow.xsd\" xmlns:cn=\"http://www.collab.net/gerritworkflow\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><cn:SubmitRule displayName=\"Sum-Code-Review->1-And-+1-Verified-Enables-Submit\" actionIfSatisfied=\"allow\"><cn:VotingCondition votingCategory=\"Code-Review\"><cn:VoteRangeFilter upperRange=\"2\" lowerRange=\"-2\" /><cn:VoteSummingFilter minSum=\"2\" /></cn:VotingCondition><cn:VotingCondition votingCategory=\"Verified\" value=\"1\" /></cn:SubmitRule><cn:SubmitRule displayName=\"Minus-1-Verified-blocks-Submit\" actionIfSatisfied=\"block\"><cn:VotingCondition votingCategory=\"Verified\" value=\"-1\" /></cn:SubmitRule><cn:SubmitRule displayName=\"Minus-2-Code-Review-Still-Blocks-Submit\" actionIfSatisfied=\"block\"><cn:VotingCondition votingCategory=\"Code-Review\" value=\"-2\" /></cn:SubmitRule></cn:GerritWorkflow>";
	}
	
}
