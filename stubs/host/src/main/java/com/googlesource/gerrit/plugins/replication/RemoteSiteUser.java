// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.account.CapabilityControl;
import com.google.gerrit.server.account.GroupMembership;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/** The user a remote is pushed to as: a member of the destination's auth groups only. */
public class RemoteSiteUser extends CurrentUser {
  public interface Factory {
    RemoteSiteUser create(GroupMembership authGroups);
  }

  private final GroupMembership effectiveGroups;

  @Inject
  RemoteSiteUser(CapabilityControl.Factory capabilityControlFactory,
      @Assisted GroupMembership authGroups) {
    super(capabilityControlFactory);
    effectiveGroups = authGroups;
  }

  @Override
  public GroupMembership getEffectiveGroups() {
    return effectiveGroups;
  }
}
