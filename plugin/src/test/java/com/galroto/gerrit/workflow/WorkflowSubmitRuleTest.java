/*
 * Checks that a cn:workflow call in a project's rules.pl decides the submit records Gerrit
 * computes. setRulesPl commits rules.pl to refs/meta/config and then restores the test
 * repository's HEAD, so changes are still created on the normal branch. submitRecords asks
 * ChangeData for the records and renders the only one as its status followed by sorted
 * label=status pairs. The test takes one change from NOT_READY to OK by approving it, then shows
 * that an invalid workflow makes submitting impossible.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;

import com.google.gerrit.acceptance.GitUtil;
import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.common.data.SubmitRecord;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.project.SubmitRuleOptions;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Test;

/**
 * cn:workflow run by Gerrit's own submit-rule evaluation, from a project's rules.pl.
 */
@TestPlugin(name = "teamforge-historyprotection",
        sysModule = "com.galroto.gerrit.workflow.WorkflowTestModule")
public class WorkflowSubmitRuleTest extends LightweightPluginDaemonTest {

    /**
     * A single rule, under which a Code-Review vote of 2 allows submit.
     */
    private static final String WORKFLOW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\" name=\"gate\" version=\"1\""
            + " enableCodeReview=\"true\" enableVerification=\"false\">"
            + "<cn:SubmitRule displayName=\"Code-Review-2-Enables-Submit\" actionIfSatisfied=\"allow\">"
            + "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/></cn:SubmitRule>"
            + "</cn:GerritWorkflow>";

    @Inject
    private ChangeData.Factory changeDataFactory;

    @Test
    public void workflowDecidesWhenTheChangeIsSubmittable() throws Exception {
        setRulesPl(WORKFLOW);
        PushOneCommit.Result r = createChange();
        assertEquals("NOT_READY Code-Review-2-Enables-Submit=NEED Code-Review=MAY", submitRecords(r));

        approve(r.getChangeId());
        // approve satisfies the rule, and the record then shows OK under -Submittable- instead of
        // the rule's own label.
        assertEquals("OK -Submittable-=OK Code-Review=MAY", submitRecords(r));

        // A root with no name, version or rules, which the record shows to be treated as invalid
        // rules XML.
        setRulesPl("<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\"/>");
        assertEquals("NOT_READY Valid-Rules-Xml-To-Submit=IMPOSSIBLE", submitRecords(r));
    }

    private void setRulesPl(String xml) throws Exception {
        // Saved so the test repository can return to the change's branch after the config commit
        // is pushed.
        ObjectId head = testRepo.getRepository().exactRef("HEAD").getObjectId();
        GitUtil.fetch(testRepo, RefNames.REFS_CONFIG + ":" + RefNames.REFS_CONFIG);
        // Starts the new commit from the fetched config tip so the push is a fast-forward.
        testRepo.reset(RefNames.REFS_CONFIG);
        // The XML sits inside a single-quoted Prolog atom, so it must contain no single quote;
        // WORKFLOW uses only double quotes.
        pushFactory.create(db, admin.getIdent(), testRepo, "Quality gate", "rules.pl",
                "submit_rule(Z):-cn:workflow('" + xml + "', Z).")
                .to(RefNames.REFS_CONFIG).assertOkStatus();
        testRepo.reset(head);
    }

    private String submitRecords(PushOneCommit.Result r) throws Exception {
        List<SubmitRecord> records = changeDataFactory
                .create(db, project, r.getPatchSetId().getParentKey())
                .submitRecords(SubmitRuleOptions.defaults().build());
        // Fails on more than one record, since only the first would be rendered.
        assertEquals(1, records.size());
        SubmitRecord record = records.get(0);
        return record.status + " " + record.labels.stream()
                .map(l -> l.label + "=" + l.status).sorted().collect(Collectors.joining(" "));
    }
}
