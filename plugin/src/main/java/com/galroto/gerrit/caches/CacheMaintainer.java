/*
 * Drives a refresh cycle across the plugin's caches. prepareNewCaches empties eleven caches and
 * asks the user-group mapping modifier to prepare a new cache. swapToNewCaches has the modifier
 * swap, and cleanUp has it dispose of the new cache. Only the user-group mapping goes through this
 * prepare, swap or dispose step. Every other cache is just invalidated, so its next read loads
 * fresh data from its loader.
 */
package com.galroto.gerrit.caches;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class CacheMaintainer {
  private final RolesAndDefaultAccessCache roleRowsCache;
  private final RoleClusterCache roleClusterCache;
  private final SiteWideRolesCache siteWideRolesCache;
  private final UserGroupDataNameCache userGroupDataCache;
  private final UserSiteWideRolesCache userSiteWideRolesCache;
  private final TeamForgeProjectCache projectCache;
  private final UserGroupMappingCacheModifier userGroupCacheModifier;
  private final ProjectAdminRolesCacheFiller projectAdminRolesFiller;
  private final RepoDataCache repoDataCache;
  private final UserGroupsCache userGroupsCache;
  private final UserProjectsListCache userProjectsListCache;
  private final TeamsCache teamsCache;

  @Inject
  CacheMaintainer(RolesAndDefaultAccessCache roleRowsCache,
      RoleClusterCache roleClusterCache, SiteWideRolesCache siteWideRolesCache,
      UserGroupDataNameCache userGroupDataCache, UserSiteWideRolesCache userSiteWideRolesCache,
      TeamForgeProjectCache projectCache,
      ProjectAdminRolesCacheFiller projectAdminRolesFiller,
      UserGroupMappingCacheModifier userGroupCacheModifier, RepoDataCache repoDataCache,
      UserGroupsCache userGroupsCache, UserProjectsListCache userProjectsListCache,
      TeamsCache teamsCache) {
    this.roleRowsCache = roleRowsCache;
    this.roleClusterCache = roleClusterCache;
    this.siteWideRolesCache = siteWideRolesCache;
    this.userSiteWideRolesCache = userSiteWideRolesCache;
    this.projectCache = projectCache;
    this.userGroupDataCache = userGroupDataCache;
    this.userGroupCacheModifier = userGroupCacheModifier;
    this.projectAdminRolesFiller = projectAdminRolesFiller;
    this.repoDataCache = repoDataCache;
    this.userGroupsCache = userGroupsCache;
    this.userProjectsListCache = userProjectsListCache;
    this.teamsCache = teamsCache;
  }

  /**
   * After this call, every invalidated cache reloads lazily on its next read. Any cost of
   * refetching therefore falls on the first callers after the refresh, not on this method.
   */
  public void prepareNewCaches() {
    roleRowsCache.invalidateAll();
    roleClusterCache.invalidateAll();
    projectCache.invalidateAll();
    siteWideRolesCache.invalidateAll();
    userSiteWideRolesCache.invalidateAll();
    userGroupDataCache.invalidateAll();
    projectAdminRolesFiller.invalidateAll();
    userGroupCacheModifier.prepareNewCache();
    repoDataCache.invalidateAll();
    userGroupsCache.invalidateAll();
    userProjectsListCache.invalidateAll();
    teamsCache.invalidateAll();
  }

  /**
   * Affects only the user-group mapping; the other caches were already emptied in
   * prepareNewCaches.
   */
  public void swapToNewCaches() {
    userGroupCacheModifier.swap();
  }
  
  /**
   * Discards the prepared mapping cache through the modifier, leaving the mapping that swap last
   * made current.
   */
  public void cleanUp() {
    userGroupCacheModifier.disposeNewCache();
  }
}
