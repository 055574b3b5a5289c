/*
 * Client-side view of a project's notification settings. The static calls send GET, PUT or POST
 * requests to the plugin's views and hand the parsed JSON answer, as this overlay, to the
 * callback. All four calls are built on the same projects/<project> base, so they target one
 * project resource and differ only in view name and verb. The accessors read fields of the answer
 * straight from the underlying JavaScript object.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gerrit.plugin.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The notification configuration of a project, as the plugin's REST views answer it
 * (/projects/&lt;project&gt;/&lt;plugin&gt;~notifications and its siblings).
 */
public class NotificationConfigResourceInfo extends JavaScriptObject {

  public static void getNotificationConfig(String pluginName, String projectName,
      AsyncCallback<NotificationConfigResourceInfo> cb) {
    project(projectName).view(pluginName, "notifications").get(cb);
  }

  public static void updateNotificationConfig(String pluginName, String projectName,
      NotificationConfig config, AsyncCallback<NotificationConfigResourceInfo> cb) {
    project(projectName).view(pluginName, "notifications").put(config, cb);
  }

  public static void delteNotificationConfig(String pluginName, String projectName,
      NotificationDelete delete, AsyncCallback<NotificationConfigResourceInfo> cb) {
    project(projectName).view(pluginName, "delete-notification").post(delete, cb);
  }

  public static void suggest(String pluginName, String projectName, String prefix,
      AsyncCallback<NotificationNameSuggestionCollection> cb) {
    // The typed prefix travels as query parameter q, and the answer is a bare JSON array, which is
    // why the callback takes the collection type.
    project(projectName).view(pluginName, "suggest-notifications").addParameter("q", prefix)
        .get(cb);
  }

  private static RestApi project(String projectName) {
    return new RestApi("projects").id(projectName);
  }

  /**
   * Through the || fallback, an absent, null or zero error_code all read as 0.
   */
  public final native int errorCode() /*-{ return this.error_code || 0; }-*/;

  public final native String projectName() /*-{ return this.project_name; }-*/;

  private final native JsArray<NotificationConfig> notificationsArray()
  /*-{ return this.notifications || []; }-*/;

  /**
   * Copies the JS array into a Java array. With no notifications field, the empty-array fallback
   * gives a zero-length result, never null.
   */
  public final NotificationConfig[] notifications() {
    JsArray<NotificationConfig> array = notificationsArray();
    NotificationConfig[] result = new NotificationConfig[array.length()];
    for (int i = 0; i < array.length(); i++) {
      result[i] = array.get(i);
    }
    return result;
  }

  protected NotificationConfigResourceInfo() {
  }
}
