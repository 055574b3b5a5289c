/*
 * Maps each configured submit rule to a RuleResult for one change. apply() first checks the rule's
 * change, commit, commit-stats and user filters against the details supplied at construction; a
 * rule failing any of them gets IGNORE. A matching rule has its voting conditions evaluated and
 * gets the configured action for the satisfied or unsatisfied outcome.
 */
package com.galroto.gerrit.workflow.rule;

import static com.galroto.gerrit.workflow.rule.RuleResult.Action.ALLOW;
import static com.galroto.gerrit.workflow.rule.RuleResult.Action.IGNORE;
import static com.galroto.gerrit.workflow.rule.RuleResult.Action.IGNORED_CANDIDATE;

import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition;
import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.rule.RuleResult.Action;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitRuleConverter implements Function<SubmitRule, RuleResult> {
  private static Logger LOG = LoggerFactory.getLogger(SubmitRuleConverter.class);

  private final ChangeDetail changeDetail;
  private final CommitDetail commitDetail;
  private final CommitStats commitStats;
  private final UserDetail userDetail;
  private final VotingDetails votingDetails;

  public SubmitRuleConverter(ChangeDetail changeDetail,
                             CommitDetail commitDetail,
                             CommitStats commitStats,
                             UserDetail userDetail,
                             VotingDetails votingDetails) {
    this.changeDetail = changeDetail;
    this.commitDetail = commitDetail;
    this.commitStats = commitStats;
    this.userDetail = userDetail;
    this.votingDetails = votingDetails;
  }

  @Override
  public RuleResult apply(SubmitRule input) {

    // All four filters must match; && stops at the first mismatch, so the remaining matches()
    // calls are skipped.
    if (changeDetail.matches(input.getChangeDetailFilter()) &&
            commitDetail.matches(input.getCommitDetailFilter()) &&
            commitStats.matches(input.getCommitStatsFilter()) &&
            userDetail.matches(input.getUserFilter())) {
      return evaluate(input);
    }
    LOG.debug("Rule:'{}' will be ignored.", input.getDisplayName());
    return new RuleResult(input.getDisplayName(), Action.IGNORE);
  }

  private RuleResult evaluate(SubmitRule rule) {
    LOG.debug("Evaluating rule: '{}' ", rule.getDisplayName());

    // Starts true, so a rule with no voting conditions counts as satisfied.
    boolean satisfied = true;
    LOG.debug("Voting conditions: {} ", rule.getVotingCondition().size());

    for (VotingCondition votingCondition : rule.getVotingCondition()) {
      // Once satisfied turns false, && skips evaluate() for every remaining condition.
      satisfied = satisfied && votingDetails.evaluate(votingCondition);
    }
    Action ifSatisfied = Action.parse(rule.getActionIfSatisfied());
    Action ifNotSatisfied = Action.parse(rule.getActionIfNotSatisfied());
    Action actual;
    Action other;
    if (satisfied) {
      actual = ifSatisfied;
      other = ifNotSatisfied;
    } else {
      actual = ifNotSatisfied;
      other = ifSatisfied;
    }
    // An ignored outcome whose alternative would have been ALLOW is marked IGNORED_CANDIDATE
    // instead of plain IGNORE. Example: ifSatisfied ALLOW and ifNotSatisfied IGNORE with unmet
    // votes gives IGNORED_CANDIDATE.
    if (actual.equals(IGNORE) && other.equals(ALLOW)) {
      actual = IGNORED_CANDIDATE;
    }
    LOG.debug("Action:" + actual);
    return new RuleResult(rule.getDisplayName(), actual);
  }
}
