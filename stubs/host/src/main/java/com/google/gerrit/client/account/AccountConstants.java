// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client.account;

import com.google.gwt.i18n.client.Constants;

public interface AccountConstants extends Constants {
  @DefaultStringValue("Save Changes")
  String buttonSaveChanges();

  @DefaultStringValue("Add")
  String buttonAddSshKey();

  @DefaultStringValue("Add Key ...")
  String buttonShowAddSshKey();

  @DefaultStringValue("Delete")
  String buttonDeleteIdentity();
}
