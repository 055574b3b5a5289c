/*
 * Wraps Gerrit's default ref controller so that users without the administrate-server capability
 * can only be granted the whitelisted permissions "read" and "viewDrafts". Each check applies that
 * filter first and asks the default controller only if the permission survives, so whitelisted
 * permissions still follow the normal access rules. Administrators go straight to the default
 * controller.
 */
package com.galroto.gerrit.replication.slave;

import com.google.common.collect.Sets;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.DefaultRefController;
import com.google.gerrit.server.project.EffectiveControl;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public class SlaveRefController implements RefController {
  private static final Set<String> PERMISSIONS_WHITELIST = Sets.newHashSet("read", "viewDrafts");
  private final RefController defaultController;
  /**
   * Null until first needed; it then holds the user's administrate-server capability for the rest
   * of this controller's life.
   */
  private Boolean canAdministrate;

  @Inject
  SlaveRefController(DefaultRefController.Factory controllerFactory,
      @Assisted ProjectControl projectControl,
      @Assisted EffectiveControl effective) {
    this.defaultController = controllerFactory.create(projectControl, effective);
  }

  @Override
  public boolean doCanPerform(String permissionName, boolean isChangeOwner, boolean blockOnly) {
	  if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
        return false;
      }

      return defaultController.doCanPerform(permissionName, isChangeOwner, blockOnly);
  }

  @Override
  public boolean canForcePerform(String permissionName) {
    if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
      return false;
    }

    return defaultController.canForcePerform(permissionName);
  }

  @Override
  public boolean isForceBlocked(String permissionName) {
    if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
      // Here the denial is expressed as true, since the question is whether forcing is blocked.
      return true;
    }

    return defaultController.isForceBlocked(permissionName);
  }

  @Override
  public EffectiveControl getEffective() {
    return defaultController.getEffective();
  }

  private boolean canAdministrate() {
    if (canAdministrate == null) {
      CurrentUser user = defaultController.getEffective().projectControl.getUser();
      canAdministrate = user.getCapabilities().canAdministrateServer();
    }

    return canAdministrate;
  }

  /**
   * Assisted-injection factory that builds this controller from a ProjectControl and an
   * EffectiveControl.
   */
  interface Factory extends RefControllerFactory {
  }
}
