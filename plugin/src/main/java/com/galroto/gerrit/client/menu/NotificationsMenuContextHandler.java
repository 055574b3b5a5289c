/*
 * Handles the notification list screen, reading the repository name after the list prefix up to
 * the first comma and URL-decoding it.
 */
package com.galroto.gerrit.client.menu;

import com.google.gwt.http.client.URL;
import com.google.gwt.regexp.shared.RegExp;

public class NotificationsMenuContextHandler extends AbstractProjectContextHandler {
  private static final String NOTIFICATIONS_PREFIX = "/x/teamforge-notification/list/";
  private static final RegExp NOTIFICATIONS_PATTERN = RegExp.compile(
      "^" + NOTIFICATIONS_PREFIX + "([^,]+)");

  public NotificationsMenuContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    super(tfLinkHandler);
  }

  @Override
  protected boolean isProjectToken(final String historyToken) {
    return historyToken.startsWith(NOTIFICATIONS_PREFIX);
  }

  @Override
  protected String extractRepoName(final String historyToken) {
    // For ".../list/foo%2Fbar,x" group 1 is "foo%2Fbar", decoded to "foo/bar".
    return URL.decodeQueryString(NOTIFICATIONS_PATTERN.exec(historyToken).getGroup(1));
  }

}
