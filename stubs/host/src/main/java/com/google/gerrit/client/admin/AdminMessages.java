// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client.admin;

import com.google.gwt.i18n.client.Messages;

public interface AdminMessages extends Messages {
  @DefaultMessage("Project {0}")
  String project(String name);
}
