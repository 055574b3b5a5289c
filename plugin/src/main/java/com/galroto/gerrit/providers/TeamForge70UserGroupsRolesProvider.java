/*
 * Resolves a user's groups and roles with one private API call that returns both as a single list
 * of names, then maps each name to a UUID. The inactive-user check runs first. A failed call gives
 * absent, while a call with no payload counts as no memberships and gives an empty set.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.reviewdb.client.AccountGroup.UUID;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge70UserGroupsRolesProvider extends
AbstractTeamForgeUserGroupsRolesProvider {

  private static final Logger LOG = LoggerFactory
      .getLogger(TeamForge70UserGroupsRolesProvider.class);

  /**
   * Sends each name to the role conversion or to the user-group conversion, depending on
   * isProjectRole; the result is marked nullable.
   */
  private static final Function<String, UUID> USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID =
      new Function<String, UUID>() {
    @Override
    @Nullable
    public UUID apply(String input) {
      if (AccountGroupUtil.isProjectRole(input)) {
        // project roles
        return AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(input);
      } else {
        // project groups
        return AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID
            .apply(input);
      }
    }
  };

  private final PrivateApi privateApi;

  @Inject
  TeamForge70UserGroupsRolesProvider(PrivateApi privateApi,
      UserDataCache userDataCache) {
    super(userDataCache);
    this.privateApi = privateApi;
  }

  @Override
  public Optional<Iterable<UUID>> get(String username) {
    throwExceptionWhenUserIsInactive(username);

    Response<List<String>> userGroupsRoles = privateApi
        .getUserAllRoleAndGroupList(username);

    // The exception is checked before the payload, so a failed response is absent even if it also
    // carries a payload.
    if (userGroupsRoles.exception().isPresent()) {
      LOG.info("Cannot get user roles and groups for user: {}", username);
      return Optional.absent();
    }

    if (userGroupsRoles.payload().isPresent()) {
      // Iterables.transform is lazy: the names are converted each time the result is iterated, not
      // here.
      Iterable<UUID> memberships = Iterables.transform(
          userGroupsRoles.payload().get(),
          USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID);
      return Optional.of(memberships);
    } else {
      // user does not belong to any group/role
      return Optional.<Iterable<UUID>>of(Collections.<UUID>emptySet());
    }
  }
}
