/*
 * JSON body for the delete-notification POST: create an empty object, then set the transport id,
 * which is sent as transport_id.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Input of the delete-notification view: the transport to remove.
 */
public class NotificationDelete extends JavaScriptObject {

  public static native NotificationDelete create() /*-{ return {}; }-*/;

  public final native void setTransportId(String transportId)
  /*-{ this.transport_id = transportId; }-*/;

  protected NotificationDelete() {
  }
}
