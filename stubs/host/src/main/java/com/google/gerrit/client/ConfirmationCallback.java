// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

/** Told when the user confirms a dialog. */
public abstract class ConfirmationCallback {
  public abstract void onOk();
}
