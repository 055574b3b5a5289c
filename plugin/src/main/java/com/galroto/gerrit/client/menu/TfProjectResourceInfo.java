package com.galroto.gerrit.client.menu;

import com.google.gerrit.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Overlay over the plugin's project JSON; Gerrit's REST JSON names the fields in lower case with
 * underscores.
 */
public class TfProjectResourceInfo extends JavaScriptObject {

  public final native String teamForgeProjectPath() /*-{ return this.team_forge_project_path; }-*/;

  public final native String teamForgeProjectName() /*-{ return this.team_forge_project_name; }-*/;

  public final native String projectName() /*-{ return this.project_name; }-*/;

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
