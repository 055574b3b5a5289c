/*
 * Handles admin project screens, using one pattern both to recognize the token and to extract the
 * name up to the first comma.
 */
package com.galroto.gerrit.client.menu;

import com.google.gwt.regexp.shared.RegExp;

public class ProjectMenuContextHandler extends AbstractProjectContextHandler {
  private static final RegExp PROJECT_PATTERN = RegExp.compile("^/admin/projects/([^,]+)");

  public ProjectMenuContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    super(tfLinkHandler);
  }

  @Override
  protected boolean isProjectToken(final String historyToken) {
    // test needs at least one character after /admin/projects/, so whenever this returns true,
    // extractRepoName finds a match.
    return PROJECT_PATTERN.test(historyToken);
  }

  @Override
  protected String extractRepoName(final String historyToken) {
    return PROJECT_PATTERN.exec(historyToken).getGroup(1);
  }

}
