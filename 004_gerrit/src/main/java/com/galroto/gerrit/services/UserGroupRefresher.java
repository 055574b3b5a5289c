/*
 * Refreshes cached data for one user group named by a URL-encoded group name given when the task
 * is created. When run, it decodes the name, clears the user-groups cache and scans the group rows
 * from the provider for one whose full name equals the decoded name. It then invalidates that
 * group's entries in the role-cluster cache and the data-name cache, both keyed by the group id.
 * If the name cannot be resolved, it only logs and returns, leaving those two caches untouched.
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
  /**
   * The raw, still URL-encoded name passed as the assisted argument; it is decoded only when the
   * task runs.
   */
  private final String groupName;

  @Inject
  UserGroupRefresher(
      RoleClusterCache roleClusterCache,
      UserGroupDataNameCache userGroupDataNameCache,
      UserGroupsCache userGroupsCache,
      TeamForgeAllUserGroupsProvider allUserGroupsProvider,
      @Assisted String groupName) {
    this.roleClusterCache = roleClusterCache;
    this.userGroupDataNameCache = userGroupDataNameCache;
    this.userGroupsCache = userGroupsCache;
    this.allUserGroupsProvider = allUserGroupsProvider;
    this.groupName = groupName;
  }

  @Override
  protected void doRun() throws Exception {

    // The id is absent for a null or empty name, a name that decodes to empty, or a name no row
    // matches; in each case nothing is invalidated.
    Optional<String> groupId = getGroupId(groupName);
    if (!groupId.isPresent()) {
      LOG.info("Could not retrieve group id from parameter {}", groupName);
      return;
    }

    LOG.info("Refreshing group {}", groupId.get());
    // Both caches are keyed by the group id found by the lookup, not by the name the task was
    // given.
    roleClusterCache.invalidate(groupId.get());
    userGroupDataNameCache.invalidate(groupId.get());
    LOG.info("Refreshing group {} ... DONE", groupId.get());
  }

  private Optional<String> getGroupId(String groupName) {
    if (Strings.isNullOrEmpty(groupName)) {
      return Optional.absent();
    }

    String decodedGroupName = decodeGroupName(groupName);
    if (Strings.isNullOrEmpty(decodedGroupName)) {
      return Optional.absent();
    }

    userGroupsCache.invalidateAll(); // force loading all existing user's groups

    // Rows match on exact, case-sensitive full name and null rows are skipped; if several rows
    // share the name, findAny may return any one of them.
    java.util.Optional<UserGroupSoapRow> groupData = Streams.stream(allUserGroupsProvider.get())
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
      // A '+' becomes a space and %XX escapes are read as UTF-8 bytes, so "QA%20Team+1" decodes to
      // "QA Team 1"; a malformed escape such as a trailing "%" throws IllegalArgumentException,
      // which is not caught here.
      return URLDecoder.decode(groupName, StandardCharsets.UTF_8.displayName());
    } catch (UnsupportedEncodingException e) {
      LOG.error("Decoding group name {} failed", groupName, e);
    }
    // Null is reached only when decoding threw, and getGroupId treats it like an empty name.
    return null;
  }

  /**
   * Assisted-injection factory: callers supply the group name, and Guice supplies the caches and
   * the provider.
   */
  interface Factory extends SyncService.Factory<UserGroupRefresher> {

  }
}
