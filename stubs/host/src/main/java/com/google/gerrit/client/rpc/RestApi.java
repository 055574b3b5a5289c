// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
// The calls go through the plugin UI's own RestApi.
package com.google.gerrit.client.rpc;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class RestApi {
  private final com.google.gerrit.plugin.client.rpc.RestApi api;

  public RestApi(String name) {
    api = new com.google.gerrit.plugin.client.rpc.RestApi(name);
  }

  public RestApi id(String id) {
    api.id(id);
    return this;
  }

  public RestApi view(String name) {
    api.view(name);
    return this;
  }

  public RestApi addParameterRaw(String name, String value) {
    api.addParameterRaw(name, value);
    return this;
  }

  /** Gerrit's UI shows no busy indicator for a background call; the plugin UI shows none at all. */
  public RestApi background() {
    return this;
  }

  public <T extends JavaScriptObject> void get(AsyncCallback<T> cb) {
    api.get(cb);
  }
}
