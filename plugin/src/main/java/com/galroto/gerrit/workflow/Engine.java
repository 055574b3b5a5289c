/*
 * Works out which rule results apply to a change from a parsed workflow. Each submit rule is
 * turned into a RuleResult by the supplied converter, and only the results carrying the
 * highest-precedence action present are kept. A workflow without rules, or one where no result
 * carries any ordered action, gives a single IMPOSSIBLE result. When results are kept, MAY results
 * for code review and verification are added as the workflow's flags request.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.RuleResult.Action;
import com.galroto.gerrit.workflow.rule.RuleResultUtil;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class Engine {

    /**
     * Actions in order of precedence: the results of the first action matched by any rule are taken.
     */
    private static final ImmutableList<Action> ORDERED_ACTIONS = ImmutableList.of(Action.IMPOSSIBLE, Action.BLOCK,
            Action.ALLOW, Action.IGNORED_CANDIDATE);

    public static List<RuleResult> processWorkflow(GerritWorkflow gw, SubmitRuleConverter submitRuleConverter) {
        List<RuleResult> rules = new ArrayList<>();
        if (gw.getSubmitRule().isEmpty()) {
            // without any submit rule, submitting is impossible
            rules.add(RuleResultUtil.createRuleResult("Rules-To-Be-Present-To-Submit", Action.IMPOSSIBLE));
            return rules;
        }

        // The converter is used as a function, giving one RuleResult per submit rule, in rule
        // order.
        List<RuleResult> toFilter = gw.getSubmitRule().stream().map(submitRuleConverter)
                .collect(Collectors.toList());

        // For results BLOCK, ALLOW, ALLOW: the IMPOSSIBLE filter finds nothing, the BLOCK filter
        // finds one, so only that result is kept and the loop stops before the two ALLOW results
        // are looked at.
        for (Action action : ORDERED_ACTIONS) {
            Collection<RuleResult> filtered = RuleResultUtil.filter(toFilter, action);
            if (!filtered.isEmpty()) {
                rules.addAll(filtered);
                break;
            }
        }

        // Empty only when none of the four ordered actions matched any converted result.
        if (rules.isEmpty()) {
            rules.add(RuleResultUtil.createRuleResult("Matching-Rule-With-Block-Or-Allow-To-Submit",
                    Action.IMPOSSIBLE));
        } else {
            //add code review rule
            if (gw.isEnableCodeReview()) {
                // These MAY results are added to any kept result, even an IMPOSSIBLE one, but
                // never to the two fallback IMPOSSIBLE results.
                rules.add(RuleResultUtil.createRuleResult("Code-Review", Action.MAY));
            }
            //add verification rule
            if (gw.isEnableVerification()) {
                rules.add(RuleResultUtil.createRuleResult("Verified", Action.MAY));
            }
        }
        return rules;
    }

    private Engine() {
        // just block it
    }
}
