/*
 * JavaScript overlay over Gerrit's change JSON that exposes only the project name, with a static
 * helper that requests one change's detail view.
 */
package com.galroto.gerrit.client.menu;

import com.google.gerrit.client.changes.ChangeList;
import com.google.gerrit.client.rpc.RestApi;
import com.google.gerrit.extensions.client.ListChangesOption;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.EnumSet;

public class ChangeResourceInfo extends JavaScriptObject {

  public final native String project() /*-{ return this.project; }-*/;

  protected ChangeResourceInfo() {
  }

  public static void getChangeData(final String changeId,
      final AsyncCallback<ChangeResourceInfo> callback) {
    // Requests /changes/{id}/detail with the CURRENT_REVISION option; the JSON reaches the
    // callback as this overlay type.
    final RestApi call = new RestApi("/changes/").id(changeId).view("detail").background();
    ChangeList.addOptions(call, EnumSet.of(
        ListChangesOption.CURRENT_REVISION));
    call.get(callback);
  }
}
