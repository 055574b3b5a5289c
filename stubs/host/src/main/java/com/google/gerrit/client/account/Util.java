// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client.account;

import com.google.gwt.core.client.GWT;

public class Util {
  public static final AccountConstants C = GWT.create(AccountConstants.class);
}
