// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwt.i18n.client.Constants;

public interface GerritConstants extends Constants {
  @DefaultStringValue("OK")
  String confirmationDialogOk();

  @DefaultStringValue("Cancel")
  String confirmationDialogCancel();
}
