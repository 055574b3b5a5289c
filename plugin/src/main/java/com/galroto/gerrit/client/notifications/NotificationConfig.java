/*
 * Gives typed access to a notification configuration held as a plain JavaScript object, using a
 * GWT overlay type: each accessor reads or writes one snake_case property in inline JavaScript, so
 * the same object can travel to and from the server as JSON unchanged.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

public class NotificationConfig extends JavaScriptObject {

  public final native String getTransportId() /*-{ return this.transport_id; }-*/;

  public final native String getTitle() /*-{ return this.title; }-*/;

  public final native boolean getRefUpdates() /*-{ return this.ref_updates; }-*/;

  public final native boolean getHistoryProtection() /*-{ return this.history_protection; }-*/;

  public final native boolean getProjectConfig() /*-{ return this.project_config; }-*/;

  public final native void setTransportId(String transportId) /*-{ this.transport_id = transportId }-*/;

  public final native void setTitle(String title) /*-{ this.title = title }-*/;

  public final native void setRefUpdates(boolean refUpdates) /*-{ this.ref_updates = refUpdates }-*/;

  public final native void setHistoryProtection(boolean historyProtection) /*-{ this.history_protection = historyProtection }-*/;

  public final native void setProjectConfig(boolean projectConfig) /*-{ this.project_config = projectConfig }-*/;

  /**
   * New entries start with no properties set; callers fill them through the setters before sending
   * them.
   */
  public static native NotificationConfig create() /*-{
      return {};
  }-*/;

  protected NotificationConfig() {
  }
}
