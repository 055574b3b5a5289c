// Stands in for the patched Gerrit host: the global capabilities a user holds, as Gerrit computes
// them.
package com.google.gerrit.server.account;

public class UserAccess {
  private final CapabilityControl capabilities;

  public UserAccess(CapabilityControl capabilities) {
    this.capabilities = capabilities;
  }

  public CapabilityControl getCapabilities() {
    return capabilities;
  }
}
