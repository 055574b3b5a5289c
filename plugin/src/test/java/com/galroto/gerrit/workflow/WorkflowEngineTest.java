/*
 * Tests the workflow engine on XML that GerritWorkflowUnmarshaller has parsed and validated. run
 * wraps the given SubmitRule elements in a GerritWorkflow root, builds a change owned by OWNER on
 * the given branch with the given votes, and passes the resulting detail objects through
 * SubmitRuleConverter to Engine.processWorkflow. Each result is turned into "ACTION label", so a
 * test compares the outcome as a list of strings. The first test instead runs Main and compares
 * the lines it prints.
 */
package com.galroto.gerrit.workflow;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.Main;
import com.galroto.gerrit.jaxb.GerritWorkflow;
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
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The workflow engine on unmarshalled (schema-validated) XML: Main's demo, then the rules it rests
 * on.
 */
public class WorkflowEngineTest {

    /**
     * Owner, author and committer of every change that run builds; it belongs to no groups.
     */
    private static final UserDTO OWNER = new UserDTO("owner", ImmutableSet.of());

    @Test
    public void mainPrintsTheResultOfItsWorkflow() throws Exception {
        // The demo XML comes from a private static method of Main, reached by reflection.
        Method xml = Main.class.getDeclaredMethod("get1plus1is2forCodeReview");
        xml.setAccessible(true);
        // Main exits the JVM on invalid XML, so make sure first that it validates.
        assertTrue(new GerritWorkflowUnmarshaller().unmarshal((String) xml.invoke(null)).isPresent());

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures System.out; the finally block restores it even if main throws, so later tests
        // print normally.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(Arrays.asList(
                "Rule: IGNORED_CANDIDATE, Sum-Code-Review->1-And-+1-Verified-Enables-Submit",
                "Rule: MAY, Code-Review",
                "Rule: MAY, Verified"),
                Arrays.asList(buffer.toString("UTF-8").trim().split("\\R")));
    }

    @Test
    public void blockRuleBeatsAllowRule() {
        String rules = rule("CR-Plus-2", "allow", "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/>")
                + rule("Verified-Minus-1", "block", "<cn:VotingCondition votingCategory=\"Verified\" value=\"-1\"/>");
        assertEquals(Arrays.asList("ALLOW CR-Plus-2"),
                run(rules, "refs/heads/master", vote("a", 2, "Code-Review")));
        // With only the +2 vote the allow rule decides; adding a -1 Verified vote leaves the block
        // rule as the only result, so block wins over allow.
        assertEquals(Arrays.asList("BLOCK Verified-Minus-1"),
                run(rules, "refs/heads/master", vote("a", 2, "Code-Review"), vote("b", -1, "Verified")));
    }

    @Test
    public void summingConditionAddsUpTheVotesOfAllVoters() {
        String rules = rule("Sum-2", "allow", "<cn:VotingCondition votingCategory=\"Code-Review\">"
                + "<cn:VoteSummingFilter minSum=\"2\"/></cn:VotingCondition>");
        // Two voters' +1 votes sum to 2 and reach minSum; the single +1 below sums to 1 and leaves
        // the rule unsatisfied.
        assertEquals(Arrays.asList("ALLOW Sum-2"),
                run(rules, "refs/heads/master", vote("a", 1, "Code-Review"), vote("b", 1, "Code-Review")));
        // Not satisfied and no actionIfNotSatisfied: a candidate that still needs votes.
        assertEquals(Arrays.asList("IGNORED_CANDIDATE Sum-2"),
                run(rules, "refs/heads/master", vote("a", 1, "Code-Review")));
    }

    @Test
    public void changeDetailFilterKeepsTheRuleToMatchingBranches() {
        // The change has no topic: a regex topic pattern must still be evaluated on it.
        String rules = "<cn:SubmitRule displayName=\"Release\" actionIfSatisfied=\"allow\">"
                + "<cn:ChangeDetailFilter branchPattern=\"^refs/heads/release-.*\" changeTopicPattern=\"^.*\"/>"
                + "</cn:SubmitRule>";
        assertEquals(Arrays.asList("ALLOW Release"), run(rules, "refs/heads/release-1"));
        // On master the filter excludes the only rule, so no rule can allow or block, and the
        // engine reports the change as IMPOSSIBLE.
        assertEquals(Arrays.asList("IMPOSSIBLE Matching-Rule-With-Block-Or-Allow-To-Submit"),
                run(rules, "refs/heads/master"));
    }

    private static String rule(String name, String action, String conditions) {
        return "<cn:SubmitRule displayName=\"" + name + "\" actionIfSatisfied=\"" + action + "\">"
                + conditions + "</cn:SubmitRule>";
    }

    private static VoteDTO vote(String voter, int value, String category) {
        // VoteDTO takes a short, so the int value is narrowed by the cast.
        return new VoteDTO(new UserDTO(voter, ImmutableSet.of()), (short) value, category);
    }

    private static List<String> run(String rules, String branch, VoteDTO... votes) {
        // With both flags false, the tests expect only the results of the rules they pass in.
        String xml = "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\" name=\"t\""
                + " version=\"1\" enableCodeReview=\"false\" enableVerification=\"false\">"
                + rules + "</cn:GerritWorkflow>";
        // get fails the test if unmarshal returns an empty result for the XML.
        GerritWorkflow gw = new GerritWorkflowUnmarshaller().unmarshal(xml).get();
        PatchSetInfoDTO psi = new PatchSetInfoDTO.Builder().author(OWNER).committer(OWNER).message("m").build();
        PatchListDTO patchList = new PatchListDTO.Builder().files(ImmutableList.of("a.txt")).build();
        ChangeDTO change = new ChangeDTO.Builder().owner(OWNER).branch(branch).build();
        // Every detail object is built from the same change, patch-set info and patch list, with
        // OWNER filling every user role.
        SubmitRuleConverter converter = new SubmitRuleConverter(new ChangeDetail(change),
                new CommitDetail(psi, patchList), new CommitStats(patchList),
                new UserDetail(OWNER, OWNER, psi),
                new VotingDetails(psi, new VotesSetDTO(ImmutableSet.copyOf(votes)), OWNER));
        return Engine.processWorkflow(gw, converter).stream()
                .map(r -> r.getAction() + " " + r.getLabel()).collect(toList());
    }
}
