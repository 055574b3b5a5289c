// Stands in for the patched Gerrit host: the host's own capability checks, done here by stock
// Gerrit's CapabilityControl of the user.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class DefaultUserCapabilityController implements UserCapabilityController {
  public interface Factory extends UserCapabilityControllerFactory {
    @Override
    DefaultUserCapabilityController create(CurrentUser user);
  }

  private final CurrentUser user;

  @Inject
  DefaultUserCapabilityController(@Assisted CurrentUser user) {
    this.user = user;
  }

  @Override
  public boolean canPerform(String permissionName) {
    return user.getCapabilities().canPerform(permissionName);
  }

  @Override
  public boolean canAdministrateServer() {
    return user.getCapabilities().canAdministrateServer();
  }

  @Override
  public UserAccess getUserAccess() {
    return new UserAccess(user.getCapabilities());
  }

  @Override
  public CurrentUser getCurrentUser() {
    return user;
  }
}
