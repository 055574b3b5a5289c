// Stands in for the patched Gerrit host: answers the permission checks of one ref for one user.
package com.google.gerrit.server.project;

public interface RefController {
  boolean doCanPerform(String permissionName, boolean isChangeOwner, boolean blockOnly);

  boolean canForcePerform(String permissionName);

  boolean isForceBlocked(String permissionName);

  EffectiveControl getEffective();
}
