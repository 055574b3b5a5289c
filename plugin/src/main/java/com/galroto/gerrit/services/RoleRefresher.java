/*
 * SyncService for one role id, built by RoleRefresher.Factory. Running it drops that role's entry
 * in RoleClusterCache and every entry of UserMembershipsCache, so both are loaded again on their
 * next use.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.UserMembershipsCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes one TeamForge role: its permission clusters and the group memberships of every user,
 * since any of them may have joined or left the role.
 */
class RoleRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory.getLogger(RoleRefresher.class);

  interface Factory extends SyncService.Factory<RoleRefresher> {}

  private final RoleClusterCache roleClusterCache;
  private final UserMembershipsCache membershipsCache;
  private final String roleId;

  @Inject
  RoleRefresher(RoleClusterCache roleClusterCache,
      UserMembershipsCache membershipsCache,
      @Assisted String roleId) {
    this.roleClusterCache = roleClusterCache;
    this.membershipsCache = membershipsCache;
    this.roleId = roleId;
  }

  @Override
  protected String serviceName() {
    // The name includes the role id; role id "7" gives "RefreshRole 7".
    return "RefreshRole " + roleId;
  }

  @Override
  protected void doRun() throws Exception {
    LOG.info("Refreshing role {}", roleId);
    roleClusterCache.invalidate(roleId);
    // The whole memberships cache goes, not one entry, because no list of the role's users is at
    // hand here.
    membershipsCache.invalidateAll();
  }
}
