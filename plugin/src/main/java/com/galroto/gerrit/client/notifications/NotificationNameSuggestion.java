/*
 * Overlay over one element of the suggest-notifications answer, reading its title and id fields
 * straight from the JSON object.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * One suggested transport: its title and id.
 */
public class NotificationNameSuggestion extends JavaScriptObject {

  public final native String getTitle() /*-{ return this.title; }-*/;

  public final native String getId() /*-{ return this.id; }-*/;

  protected NotificationNameSuggestion() {
  }
}
