/*
 * Static helpers for rule results: selecting those that carry a given action, and creating a new
 * result.
 */
package com.galroto.gerrit.workflow.rule;

import static java.util.stream.Collectors.toList;

import com.galroto.gerrit.workflow.rule.RuleResult.Action;

import java.util.Collection;
import java.util.List;

public class RuleResultUtil {
  public static Collection<RuleResult> filter(List<RuleResult> results, Action action) {
    // Keeps the input order; every result's action must be non-null, or the equals call throws.
    return results.stream()
            .filter(r -> r.getAction().equals(action))
            .collect(toList());
  }

  public static RuleResult createRuleResult(String label, Action action) {
    return new RuleResult(label, action);
  }
}
