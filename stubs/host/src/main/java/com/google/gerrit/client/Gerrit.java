// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwt.core.client.GWT;

public class Gerrit {
  public static final GerritConstants C = GWT.create(GerritConstants.class);
  public static final GerritResources RESOURCES = GWT.create(GerritResources.class);
}
