/*
 * Builds a map from user group id to role-derived group UUIDs by walking roles, fetching each
 * role's user groups and adding the role's UUID to every group listed. Callers run prepareNewCache
 * to start a fresh cache, refresh to fill it, then swap to publish it or disposeNewCache to drop
 * it. With no prepared cache, refresh writes straight into the published cache. A request-scoped
 * set of visited role ids keeps a role from being processed twice in one request. A failed group
 * lookup is recorded on the cache being filled, and swap will not publish a cache that carries
 * one.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserGroupMappingCache62Modifier implements UserGroupMappingCacheModifier {

  private final static Logger LOG = LoggerFactory.getLogger(UserGroupMappingCache62Modifier.class);

  private final UserGroupRowsCache userGroupRowsCache;

  private final UserGroupMappingCacheProvider currentCache;

  private final Provider<UserGroupMappingCache> cacheProvider;

  private final Provider<UserGroupMappingVisitedRoleIdsCache> visitedRolesProvider;

  /**
   * Cache being built between prepareNewCache and swap or disposeNewCache; while null,
   * getActiveCache falls back to the published cache.
   */
  private UserGroupMappingCache newCache;

  @Inject
  UserGroupMappingCache62Modifier(UserGroupRowsCache userGroupRowsCache,
                                  UserGroupMappingCacheProvider currentCache,
                                  Provider<UserGroupMappingCache> cacheProvider,
                                  Provider<UserGroupMappingVisitedRoleIdsCache> visitedRolesProvider) {
    this.currentCache = currentCache;
    this.cacheProvider = cacheProvider;
    this.userGroupRowsCache = userGroupRowsCache;
    this.visitedRolesProvider = visitedRolesProvider;
  }

  @Override
  public void prepareNewCache() {
    this.newCache = cacheProvider.get();
  }

  @Override
  public void refresh(Iterable<TeamForgeRoleData> roles) {
    UserGroupMappingCache activeCache = getActiveCache();
    for (TeamForgeRoleData role : roles) {
      // Fetched from the provider on each pass, but within one request scope Guice hands back the
      // same set, so a role seen by an earlier refresh in the same request is also skipped.
      UserGroupMappingVisitedRoleIdsCache visitedRoles = visitedRolesProvider.get();
      if (visitedRoles.contains(role.getId())) {
        continue;
      }
      visitedRoles.add(role.getId());
      fillCache(role, activeCache);
    }
  }

  @Override
  public void swap() {
      // Do not swap if the new computation failed. This prevents the RBAC (settings/roles/..)
      // to be in an inconsistent state.
      if (!newCache.exception().isPresent()) {
        currentCache.swap(newCache);
        // Clearing after a successful swap sends later refresh calls to the published cache; on
        // the failure branch newCache stays set.
        newCache = null;
      } else {
        LOG.warn("Got exception during user group to user role mapping computation. Will "
                + "use old mapping to prevent RBAC inconsistency.", newCache.exception().get());
      }
  }

  @Override
  public void disposeNewCache() {
    this.newCache = null;
  }

  private UserGroupMappingCache getActiveCache() {
    if (newCache == null) {
      return currentCache.getCache();
    }
    return newCache;
  }

  private void fillCache(TeamForgeRoleData role, UserGroupMappingCache activeCache) {
    Response<UserGroupSoapRow[]> userGroupList = userGroupRowsCache.get(role.getId());
    if (userGroupList.payload().isPresent()) {
      for (UserGroupSoapRow userGroup : userGroupList.payload().get()) {
        // A group listed under two roles ends up with both roles' UUIDs in its entry.
        activeCache.get(userGroup.getId()).add(AccountGroupUtil.newUUID(role));
      }
    } else if (userGroupList.exception().isPresent()) {
      LOG.warn("Got exception during user group to user role mapping computation. Will not "
              + "update cache to prevent RBAC inconsistency.", userGroupList.exception().get());
      // Marks the cache being filled so swap keeps the old mapping; a response with neither
      // payload nor exception adds nothing and marks nothing.
      activeCache.setException(userGroupList.exception());
    }
  }
}
