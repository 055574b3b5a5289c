// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface GerritMessages extends Messages {
  @DefaultMessage("{0} | {1}")
  String windowTitle2(String screen, String host);
}
