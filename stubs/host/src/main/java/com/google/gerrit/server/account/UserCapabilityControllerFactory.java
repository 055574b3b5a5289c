// Stands in for the patched Gerrit host: makes the capability controller of a user.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public interface UserCapabilityControllerFactory {
  UserCapabilityController create(CurrentUser user);
}
