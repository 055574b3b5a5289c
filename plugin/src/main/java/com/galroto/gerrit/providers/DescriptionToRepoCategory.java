/*
 * Reads a repository category out of a description such as "text [RepoCategory: tools] more",
 * giving "tools", and gives "default" when the description is null, empty, has no tag or has an
 * empty one.
 */
package com.galroto.gerrit.providers;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DescriptionToRepoCategory implements Function<String, String> {
  private static final int REPO_CATEGORY_GROUP = 1;
  /**
   * Group 1 is the text after the colon and one optional whitespace character, up to a closing
   * bracket, with no brackets inside. The greedy leading ".*" makes the last tag win, so
   * "[RepoCategory:a] [RepoCategory:b]" gives "b".
   */
  private static final Pattern REPO_CATEGRY_PATTERN =
      Pattern.compile(".*\\[RepoCategory:\\s?([^\\[\\]]*)\\].*");

  @Override
  public String apply(String description) {
    if (!StringUtils.isNotEmpty(description)) {
      return "default";
    }

    Matcher repoCategoryMatcher = REPO_CATEGRY_PATTERN.matcher(description);

    if (repoCategoryMatcher.find()) {
      // "[RepoCategory:]" matches with an empty group, which this turns into "default".
      return StringUtils.defaultIfEmpty(repoCategoryMatcher.group(REPO_CATEGORY_GROUP), "default");
    }

    return "default";
  }
}
