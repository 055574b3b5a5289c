// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwt.resources.client.CssResource;

public interface GerritCss extends CssResource {
  String changeTable();

  String dataCell();

  String dataHeader();

  String leftMostCell();

  String screen();

  String screenHeader();
}
