/*
 * Group backend for the slave that reuses the shared backend logic but special-cases the account
 * named "gerrit", the same name ReplicationUserEnsurer creates. That account's membership is a
 * single group built by AccountGroupUtil.newReplicationUUID(), without consulting the base lookup.
 * Every other user goes through the base class, and group name suggestions are switched off.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.AbstractGroupBackend;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.TeamForgeGroupDescriptionBasic;
import com.galroto.gerrit.backends.TeamForgeGroupDescription;
import com.galroto.gerrit.backends.TeamForgeRoleName;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.providers.TeamForgeGroupMembership;
import com.google.common.collect.Sets;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupMembership;
import com.google.gerrit.server.account.ListGroupMembership;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;

@Singleton
public class TeamForgeSlaveGroupBackend extends AbstractGroupBackend {

  @Inject
  TeamForgeSlaveGroupBackend(TeamForgeGroupDescriptionBasic.Factory basicFactory,
                             TeamForgeGroupDescription groupDescription,
                             TeamForgeGroupMembership membershipCache,
                             TeamForgeRoleName basicCache,
                             SiteWideRolesCache siteWideRolesCache,
                             TeamForgeProjectCache projCache) {
    super(basicFactory, groupDescription, membershipCache, basicCache, siteWideRolesCache, projCache);
  }

  @Override
  public GroupMembership membershipsOf(IdentifiedUser user) {
    if ("gerrit".equals(user.getUserName())) {
      // Only this one UUID is returned, so the account belongs to no other group the base backend
      // would report.
      return new ListGroupMembership(Sets.<AccountGroup.UUID>newHashSet(AccountGroupUtil.newReplicationUUID()));
    }

    return super.membershipsOf(user);
  }

  @Override
  public Collection<GroupReference> suggest(String name, ProjectControl projectControl) {
    // Always empty, so this backend contributes no group suggestions for any name or project.
    return Collections.emptyList();
  }
}
