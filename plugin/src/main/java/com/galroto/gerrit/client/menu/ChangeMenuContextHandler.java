/*
 * Handles change screens, tokens starting with /c/. It takes the path segment after the prefix as
 * a change identifier, fetches that change over REST, and passes the change's project name to the
 * link handler. The menu entry is hidden for an empty id, a null result or a failed call.
 */
package com.galroto.gerrit.client.menu;

import com.galroto.gerrit.client.Util;
import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class ChangeMenuContextHandler implements ContextHandler {

  private static final String CHANGE_SCREEN_PREFIX = "/c/";
  /**
   * Captures everything after /c/ up to the next slash.
   */
  private static final RegExp CHANGE_SCREEN_PATTERN = RegExp.compile(
      "^" + CHANGE_SCREEN_PREFIX + "([^/]+)");

  private final TfProjectLinkHandler tfLinkHandler;

  public ChangeMenuContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    this.tfLinkHandler = tfLinkHandler;
  }

  @Override
  public boolean handles(final String historyToken) {
    return tfLinkHandler.validInput(historyToken) && historyToken.startsWith(CHANGE_SCREEN_PREFIX);
  }

  @Override
  public void setContext(final String historyToken, final Element contextMenu) {
    // For "/c/1234/5" the match stops at the second slash, so group 1 is "1234".
    final String changeId = CHANGE_SCREEN_PATTERN.exec(historyToken).getGroup(1);
    if (Strings.isNullOrEmpty(changeId)) {
      Util.hideElement(contextMenu);
      return;
    }
    // Hidden before the asynchronous call, so nothing stale is visible until the link handler
    // shows the entry again.
    Util.hideElement(contextMenu);
    ChangeResourceInfo.getChangeData(changeId, new AsyncCallback<ChangeResourceInfo>() {
      @Override
      public void onSuccess(final ChangeResourceInfo result) {
        if (result == null) {
          Util.hideElement(contextMenu);
          return;
        }
        tfLinkHandler.setLinkToTfProject(result.project(), contextMenu);
      }

      @Override
      public void onFailure(final Throwable caught) {
        Util.hideElement(contextMenu);
      }
    });
  }

}
