/*
 * Suggest box whose id lookup goes through the same oracle that supplies its suggestions, keyed by
 * the box's current text.
 */
package com.galroto.gerrit.client.widgets;

import com.google.gwt.user.client.ui.SuggestBox;

/**
 * A box suggesting forum titles; getId gives the id of the title chosen.
 */
class NotificationConfigNameSuggest extends SuggestBox {
  private final NotificationConfigNameSuggestOracle oracle;

  NotificationConfigNameSuggest(NotificationConfigNameSuggestOracle oracle) {
    super(oracle);
    this.oracle = oracle;
  }

  String getId() {
    return oracle.getIdForTile(getText());
  }
}
