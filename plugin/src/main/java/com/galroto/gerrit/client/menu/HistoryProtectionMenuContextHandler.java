/*
 * Handles the history-protection list screen: the repository name is the text after the list
 * prefix up to the first comma, URL-decoded.
 */
package com.galroto.gerrit.client.menu;

import com.google.gwt.http.client.URL;
import com.google.gwt.regexp.shared.RegExp;

public class HistoryProtectionMenuContextHandler extends AbstractProjectContextHandler {
  private static final String HISTORY_PROTECTION_PREFIX =
      "/x/teamforge-historyprotection/list/";
  private static final RegExp HISTORY_PROTECTION_PATTERN = RegExp.compile(
      "^" + HISTORY_PROTECTION_PREFIX + "([^,]+)");

  public HistoryProtectionMenuContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    super(tfLinkHandler);
  }

  @Override
  protected boolean isProjectToken(final String historyToken) {
    return historyToken.startsWith(HISTORY_PROTECTION_PREFIX);
  }

  @Override
  protected String extractRepoName(final String historyToken) {
    // Decoding turns "foo%2Fbar" back into "foo/bar"; the project lookup encodes the name again
    // when it builds its request.
    return URL.decodeQueryString(HISTORY_PROTECTION_PATTERN.exec(historyToken).getGroup(1));
  }

}
