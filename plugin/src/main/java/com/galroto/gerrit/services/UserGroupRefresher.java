/*
 * Refreshes one user group named by the assisted groupName. The name is URL-decoded and matched
 * against the full names of all TeamForge user groups to find its id. The role cluster and group
 * name caches then drop that id's entries. A name that is empty, cannot be decoded or matches no
 * group is logged, and the run ends without invalidating those two caches.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.galroto.gerrit.caches.UserGroupsCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.providers.TeamForgeAllUserGroupsProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupRefresher extends SyncService {

  private static final Logger LOG = LoggerFactory.getLogger(UserGroupRefresher.class);

  private final RoleClusterCache roleClusterCache;
  private final UserGroupDataNameCache userGroupDataNameCache;
  private final UserGroupsCache userGroupsCache;
  private final TeamForgeAllUserGroupsProvider allUserGroupsProvider;
  private final String groupName;

  @Inject
  UserGroupRefresher(
      RoleClusterCache roleClusterCache,
      UserGroupDataNameCache userGroupDataNameCache,
      UserGroupsCache userGroupsCache,
      TeamForgeAllUserGroupsProvider allUserGroupsProvider,
      @Assisted
      String groupName) {
    this.roleClusterCache = roleClusterCache;
    this.userGroupDataNameCache = userGroupDataNameCache;
    this.userGroupsCache = userGroupsCache;
    this.allUserGroupsProvider = allUserGroupsProvider;
    this.groupName = groupName;
  }

  @Override
  protected void doRun() throws Exception {
    Optional<String> groupId = getGroupId(groupName);
    if (!groupId.isPresent()) {
      LOG.info("Could not retrieve group id from parameter {}", groupName);
      return;
    }
    LOG.info("Refreshing group {}", groupId.get());
    roleClusterCache.invalidate(groupId.get());
    userGroupDataNameCache.invalidate(groupId.get());
    LOG.info("Refreshing group {} ... DONE", groupId.get());
  }

  /**
   * Returns absent for a null or empty name before any lookup, so no cache is cleared in that
   * case.
   */
  private Optional<String> getGroupId(String groupName) {
    if (Strings.isNullOrEmpty(groupName)) {
      return Optional.absent();
    }
    // Decoding turns "Dev%20Team" or "Dev+Team" into "Dev Team". A malformed escape such as "%zz"
    // makes URLDecoder throw IllegalArgumentException, which is not caught here and ends the run.
    String decodedGroupName = decodeGroupName(groupName);
    if (Strings.isNullOrEmpty(decodedGroupName)) {
      return Optional.absent();
    }
    // The whole user groups cache is cleared before the group list is fetched, even when no group
    // ends up matching.
    userGroupsCache.invalidateAll();
    // Null rows are skipped and matching is exact and case-sensitive; if several groups share the
    // name, findAny may return any of them.
    java.util.Optional<UserGroupSoapRow> groupData = Streams
            .stream(allUserGroupsProvider.get())
            .filter(r -> r != null && decodedGroupName.equals(r.getFullName()))
            .findAny();
    if (!groupData.isPresent()) {
      LOG.info("Group with given name {} was not found", groupName);
      return Optional.absent();
    }
    return Optional.of(groupData.get().getId());
  }

  private String decodeGroupName(String groupName) {
    try {
      return URLDecoder.decode(groupName, StandardCharsets.UTF_8.displayName());
    } catch (UnsupportedEncodingException e) {
      LOG.error("Decoding group name {} failed", groupName, e);
      return null;
    }
  }

  interface Factory extends SyncService.Factory<UserGroupRefresher> {}

}
