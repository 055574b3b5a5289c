// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

/** A callback whose failures are logged. */
public abstract class GerritCallback<T> implements AsyncCallback<T> {
  @Override
  public void onFailure(Throwable caught) {
    // Only logs; Gerrit's shows an error dialog.
    GWT.log("Request failed", caught);
  }
}
