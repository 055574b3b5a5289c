/*
 * Unwraps the cluster list cached for a role into its row array. It keeps no state of its own, so
 * every call reads through RoleClusterCache.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The rows of RoleClusterCache's lists, as UserGroupRowsCache is for UserGroupListCache.
 */
@Singleton
public class RoleClusterRowsCache {
  private final RoleClusterCache clusterCache;

  @Inject
  RoleClusterRowsCache(RoleClusterCache clusterCache) {
    this.clusterCache = clusterCache;
  }

  public Response<RoleClusterSoapRow[]> get(String roleId) {
    Response<RoleClusterSoapList> clusters = clusterCache.get(roleId);
    if (clusters.payload().isPresent()) {
      // A present list whose rows are null gives a response with an absent payload, not an error.
      return new Response<>(Optional.fromNullable(clusters.payload().get().getDataRows()));
    }
    // On failure the list response's error is carried over under the row-array type.
    return Response.toErrorResponseOfType(clusters);
  }
}
