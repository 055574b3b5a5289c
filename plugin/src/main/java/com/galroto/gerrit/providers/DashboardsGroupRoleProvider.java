/*
 * Maps project role group UUIDs to the member group UUID of each role's project, dropping UUIDs
 * that are not project roles.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.collect.Streams;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

import java.util.stream.Collectors;

@Singleton
public class DashboardsGroupRoleProvider {
  private AccountGroup.UUID toDashBoardRole(AccountGroup.UUID projRole) {
    AccountGroupUtil.TeamForgeRoleUUID roleUUID = AccountGroupUtil.getTeamForgeRoleUUID(projRole);
    return AccountGroupUtil.newProjectMemberUUID(roleUUID.getProjectId());
  }

  public Iterable<AccountGroup.UUID> get(Iterable<AccountGroup.UUID> roles) {
    // Collecting into a set collapses several roles of one project into a single member UUID: two
    // roles of project P give one entry, and the order is not kept.
    return Streams.stream(roles)
        .filter(uuid -> AccountGroupUtil.isProjectRole(uuid))
        .map(uuid -> toDashBoardRole(uuid))
        .collect(Collectors.toSet());
  }
}
