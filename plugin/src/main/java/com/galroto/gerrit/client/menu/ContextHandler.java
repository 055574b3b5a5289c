/*
 * Contract pairing a history-token test with the method that fills the menu element for that
 * token.
 */
package com.galroto.gerrit.client.menu;

import com.google.gwt.dom.client.Element;

public interface ContextHandler {
  boolean handles(String historyToken);

  void setContext(String historyToken, Element contextMenu);
}
