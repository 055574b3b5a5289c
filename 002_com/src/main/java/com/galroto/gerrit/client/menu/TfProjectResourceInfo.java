package com.galroto.gerrit.client.menu;

import com.google.gerrit.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Overlay over the plugin's project JSON; the field names are capitalised as they arrive.
 */
public class TfProjectResourceInfo extends JavaScriptObject {

  public final native String teamForgeProjectPath() /*-{ return this.TeamForgeProjectPath; }-*/;

  public final native String teamForgeProjectName() /*-{ return this.TeamForgeProjectName; }-*/;

  public final native String projectName() /*-{ return this.ProjectName; }-*/;

  protected TfProjectResourceInfo() {
  }

  public static void getTfProjectData(final String pluginName, final String projectName,
      final AsyncCallback<TfProjectResourceInfo> callback) {
    // URL-encoding keeps a name containing "/" as a single path segment, e.g. "a/b" becomes
    // "a%2Fb"; a space becomes "+".
    final RestApi call = new RestApi("projects")
        .view(URL.encodeQueryString(projectName))
        .id(pluginName + "~TeamForgeProjectPath").background();
    call.get(callback);
  }
}
