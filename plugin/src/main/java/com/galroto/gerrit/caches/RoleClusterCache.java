/*
 * Maps a role id to its operation clusters in an in-memory Guava cache whose loader asks TeamForge
 * through RbacSoap.listCluster on a miss. It is built directly with CacheBuilder rather than
 * through GerritVisibleLoadingCacheHelper.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Operation clusters of a role by role id. Default access roles are put in by
 * DefaultAccessRolesProvider; other roles are loaded from TeamForge.
 */
@Singleton
public class RoleClusterCache extends AbstractResponseCache<String, RoleClusterSoapList> {

  @Inject
  RoleClusterCache(final RbacSoap rbac) {
    // No size limit or expiry is set, so entries stay until invalidate or invalidateAll removes
    // them.
    super(RoleClusterCache.class, CacheBuilder.newBuilder().build(
        new CacheLoader<String, Response<RoleClusterSoapList>>() {
          @Override
          public Response<RoleClusterSoapList> load(String roleId) throws Exception {
            return rbac.listCluster(roleId);
          }
        }));
  }

  public void put(String roleId, RoleClusterSoapList clusters) {
    // Stored as a successful response, so later lookups of this id skip the loader and never reach
    // TeamForge.
    cache.put(roleId, Response.withPayload(clusters));
  }

  public void invalidate(String roleId) {
    cache.invalidate(roleId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }
}
