/*
 * Wraps Gerrit's default capability controller for the current user. Non-administrators are
 * refused any capability outside the whitelist. Whitelisted capabilities, and every check for
 * administrators, are still decided by the default controller. Emailing reviewers is tied to the
 * administrate-server capability.
 */
package com.galroto.gerrit.replication.slave;

import com.google.common.collect.Sets;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.account.DefaultUserCapabilityController;
import com.google.gerrit.server.account.UserAccess;
import com.google.gerrit.server.account.UserCapabilityController;
import com.google.gerrit.server.account.UserCapabilityControllerFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public class SlaveUserCapabilityController implements UserCapabilityController {
  /**
   * Capabilities a non-administrator may still be granted, such as "runGC"; any name outside this
   * set is refused outright unless the user can administrate the server.
   */
  private static final Set<String> CAPABILITIES_WHITELIST =
      Sets.newHashSet("streamEvents", "flushCaches",
          "viewAllAccounts", "viewCaches",
          "viewPlugins", "viewConnections",
          "viewQueue", "runGC",
          "killTask");
  private final UserCapabilityController defaultController;

  @Inject
  SlaveUserCapabilityController(DefaultUserCapabilityController.Factory controllerFactory,
      @Assisted CurrentUser currentUser) {
	this.defaultController = controllerFactory.create(currentUser);
  }

  @Override
  public boolean canPerform(String permissionName) {
	  if (!canAdministrateServer() && !CAPABILITIES_WHITELIST.contains(permissionName)) {
        return false;
      }
      return defaultController.canPerform(permissionName);
  }

  @Override
  public boolean canAdministrateServer() {
    // Not cached here; each call asks the default controller again.
    return defaultController.canAdministrateServer();
  }
  
  public boolean canEmailReviewers() {
    return canAdministrateServer();
  }

  @Override
  public UserAccess getUserAccess() {
    return defaultController.getUserAccess();
  }

  @Override
  public CurrentUser getCurrentUser() {
	  return defaultController.getCurrentUser();
  }

  interface Factory extends UserCapabilityControllerFactory {
  }
}
