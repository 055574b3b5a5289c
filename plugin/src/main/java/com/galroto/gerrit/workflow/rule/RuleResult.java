/*
 * Pairs a label with the Action one submit rule produced; Action.parse turns the configured action
 * strings into enum values.
 */
package com.galroto.gerrit.workflow.rule;

import com.google.common.base.Strings;

import java.util.Locale;

/**
 * The action one submit rule yields for a change, with the label it is shown under.
 */
public class RuleResult {

  public enum Action {
    IMPOSSIBLE, BLOCK, ALLOW, IGNORED_CANDIDATE, IGNORE, MAY;

    /**
     * Maps an actionIfSatisfied/actionIfNotSatisfied value ("allow", "block", ...) to its action,
     * case-insensitively. An absent attribute (null or empty) means IGNORE.
     */
    public static Action parse(String value) {
      if (Strings.isNullOrEmpty(value)) {
        return IGNORE;
      }
      // Surrounding spaces are trimmed, e.g. " Allow " gives ALLOW; a name that is no constant
      // makes valueOf throw IllegalArgumentException.
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
  }

  private final String label;
  private final Action action;

  public RuleResult(String label, Action action) {
    this.label = label;
    this.action = action;
  }

  public String getLabel() {
    return label;
  }

  public Action getAction() {
    return action;
  }
}
