/*
 * Returns the single non-restricted-users group UUID for a user whose cached data marks them as
 * not restricted. It returns an empty set otherwise, or whenever default access permissions are
 * switched off.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

@Singleton
public class UsernameToNonRestrictedConverter {

  /**
   * Built once and shared, so every qualifying call returns this same set instance.
   */
  private static final Set<AccountGroup.UUID> NON_RESTRICTED_USER_UUID = Sets.newHashSet(AccountGroupUtil.newNonRestrictedUsersUUID());

  private final UserDataCache userData;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  UsernameToNonRestrictedConverter(UserDataCache userData, @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
    this.userData = userData;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  public Set<AccountGroup.UUID> get(String username) {

    // With the feature off, no cache lookup happens at all.
    if (!supportDefaultAccessPermissions) {
      return Collections.emptySet();
    }

    Optional<UserSoapDO> userDo = userData.get(username);

    // A user missing from the cache is treated the same as a restricted one and gets no group.
    if (userDo.isPresent() && !userDo.get().getRestrictedUser()) {
      return NON_RESTRICTED_USER_UUID;
    } else {
      return Collections.emptySet();
    }
  }
}
