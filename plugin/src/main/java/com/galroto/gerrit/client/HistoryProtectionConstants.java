/*
 * GWT Constants interface for the history protection UI; it declares no keys.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Constants;

public interface HistoryProtectionConstants extends Constants {
}
