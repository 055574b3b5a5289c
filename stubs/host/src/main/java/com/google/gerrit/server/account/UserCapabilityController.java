// Stands in for the patched Gerrit host: answers the global capability checks for one user.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public interface UserCapabilityController {
  boolean canPerform(String permissionName);

  boolean canAdministrateServer();

  UserAccess getUserAccess();

  CurrentUser getCurrentUser();
}
