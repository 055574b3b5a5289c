/*
 * Handles tokens under /projects/, taking the repository name as everything after that prefix up
 * to the first comma.
 */
package com.galroto.gerrit.client.menu;

import com.google.gwt.regexp.shared.RegExp;

public class DashboardContextHandler extends AbstractProjectContextHandler {
  private static final String DASHBOARD_PREFIX = "/projects/";
  private static final RegExp DASHBOARD_PATTERN = RegExp.compile(
        "^" + DASHBOARD_PREFIX + "([^,]+)");

  public DashboardContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    super(tfLinkHandler);
  }

  @Override
  protected boolean isProjectToken(final String historyToken) {
    return historyToken.startsWith(DASHBOARD_PREFIX);
  }

  @Override
  protected String extractRepoName(final String historyToken) {
    // For "/projects/foo/bar,dashboards/x" group 1 is "foo/bar"; unlike the plugin list screens,
    // no URL decoding is applied.
    return DASHBOARD_PATTERN.exec(historyToken).getGroup(1);
  }
}
