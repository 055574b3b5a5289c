/*
 * Overlay for the suggestion answer, which arrives as a bare JSON array of suggestion objects.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JsArray;

/**
 * The answer of the suggest-notifications view.
 */
public class NotificationNameSuggestionCollection extends JsArray<NotificationNameSuggestion> {

  protected NotificationNameSuggestionCollection() {
  }
}
