/*
 * Drops a permission rule whose TeamForge role no longer exists, looking the role up through a
 * cache keyed by project id and role id. Rules for groups that are not TeamForge groups pass
 * through unchanged.
 */
package com.galroto.gerrit.predicates;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.RoleByIdCache;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Filters out the roles which no longer exist in TeamForge
 */
@Singleton
class FilterRemovedPermissionRules implements Function<PermissionRule, PermissionRule> {

  /**
   * Held as a Provider, so the cache is resolved on each call rather than at construction.
   */
  private final Provider<RoleByIdCache> roleByIdCache;

  @Inject
  FilterRemovedPermissionRules(Provider<RoleByIdCache> roleByIdCache) {
    this.roleByIdCache = roleByIdCache;
  }

  @Override
  @Nullable
  public PermissionRule apply(@Nullable PermissionRule rule) {
    if (rule == null) {
      return null;
    }
    final AccountGroup.UUID uuid = rule.getGroup().getUUID();
    if (!AccountGroupUtil.isTeamForgeUUID(uuid)) {
      return rule;
    }
    final AccountGroupUtil.TeamForgeRoleUUID tfUUID = AccountGroupUtil.getTeamForgeRoleUUID(uuid);

    // A TeamForge UUID with no project id cannot be looked up, so its rule is dropped.
    if (Strings.isNullOrEmpty(tfUUID.getProjectId())) {
      return null;
    }

    final Response<TeamForgeRoleData> roleResponse = roleByIdCache.get().get
        (tfUUID.getProjectId(), tfUUID.getRoleId());

    // A rule is removed only when the lookup returns neither a role nor an error.
    if (roleResponse.payload().isPresent()) {
      return rule;
    }
    if (roleResponse.exception().isPresent()) {
      // the lookup failed, so the rule is kept
      return rule;
    }
    //return null - should be filtered out
    return null;
  }
}
