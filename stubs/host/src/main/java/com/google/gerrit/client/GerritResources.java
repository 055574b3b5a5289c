// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

public interface GerritResources extends ClientBundle {
  GerritCss css();
}
