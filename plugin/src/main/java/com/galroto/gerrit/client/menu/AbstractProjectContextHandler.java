/*
 * Base for context handlers that read a repository name straight out of a history token. A token
 * is handled only when the link handler accepts it and the subclass recognizes its screen;
 * setContext hides the menu entry, then hands the extracted name to the link handler, which shows
 * it again once the lookup succeeds.
 */
package com.galroto.gerrit.client.menu;

import com.galroto.gerrit.client.Util;
import com.google.gwt.dom.client.Element;

public abstract class AbstractProjectContextHandler implements ContextHandler {
  private final TfProjectLinkHandler tfLinkHandler;

  public AbstractProjectContextHandler(final TfProjectLinkHandler tfLinkHandler) {
    this.tfLinkHandler = tfLinkHandler;
  }

  protected abstract boolean isProjectToken(final String historyToken);

  protected abstract String extractRepoName(final String historyToken);

  @Override
  public boolean handles(final String historyToken) {
    return tfLinkHandler.validInput(historyToken) && isProjectToken(historyToken);
  }

  @Override
  public void setContext(final String historyToken, final Element contextMenu) {
    // Hiding first keeps a link from the previous screen from showing while the new lookup is
    // pending.
    Util.hideElement(contextMenu);
    final String repo = extractRepoName(historyToken);
    tfLinkHandler.setLinkToTfProject(repo, contextMenu);
  }
}
