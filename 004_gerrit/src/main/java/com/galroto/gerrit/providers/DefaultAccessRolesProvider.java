/*
 * Looks up the default access role clusters of a project, groups them by role and returns those
 * roles, caching each role's clusters along the way. get checks the feature flag and the cluster
 * cache result, then hands the rows to getRowsFromClusters. That method asks
 * rolesAndClustersProvider to group them and writes each group into clustersCache, keyed by role
 * id. Failures are returned inside a Response rather than thrown.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.DefaultAccessClustersListCache;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultAccessRolesProvider {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultAccessRolesProvider.class);
  /**
   * Shared empty result, returned when the feature is off, when the project has no default
   * clusters, or when the cluster array is empty.
   */
  private static final Response<Iterable<TeamForgeRoleData>> EMPTY_RESPONSE = Response.withPayload(
          Collections.emptyList());

  private final DefaultAccessClustersListCache defaultAccessClustersCache;
  private final RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider;
  private final RoleClusterCache clustersCache;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  DefaultAccessRolesProvider(DefaultAccessClustersListCache defaultAccessClustersCache,
      RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider,
      RoleClusterCache clustersCache,
      @TeamForgeSupportDefaultAccessPermission
      boolean supportDefaultAccessPermissions) {
    this.defaultAccessClustersCache = defaultAccessClustersCache;
    this.rolesAndClustersProvider = rolesAndClustersProvider;
    this.clustersCache = clustersCache;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  /**
   * Gets the default access role clusters of the project, groups them by role data and caches
   * the clusters of each role.
   *
   * @param pid project id
   * @return roles with default access permissions in the project, or an empty list when default
   *     access permissions are not supported
   */
  public Response<Iterable<TeamForgeRoleData>> get(String pid) {
    if (!supportDefaultAccessPermissions) {
      return EMPTY_RESPONSE;
    }
    Response<RoleCluster2SoapList> defaultRoleClusters = defaultAccessClustersCache.get(pid);
    if (defaultRoleClusters.exception().isPresent()) {
      Response.logError(LOG, defaultRoleClusters,
          "Getting default role clusters for project {} failed.", pid);
      // Only the exception is carried over, and the error response keeps the caller's payload
      // type.
      return Response.toErrorResponseOfType(defaultRoleClusters);
    }
    if (!defaultRoleClusters.payload().isPresent()) {
      LOG.info("There is no default access clusters for project {}", pid);
      return EMPTY_RESPONSE;
    }
    return getRowsFromClusters(defaultRoleClusters.payload().get().getDataRows());
  }

  private Response<Iterable<TeamForgeRoleData>> getRowsFromClusters(
      RoleCluster2SoapRow[] clusters) {
    // With no rows there is nothing to group, so the provider and the cache are skipped.
    if (clusters.length == 0) {
      return EMPTY_RESPONSE;
    }

    List<TeamForgeRoleData> roles = new ArrayList<>();
    try {
      Multimap<TeamForgeRoleData, RoleClusterSoapRow> clustersByRoleData =
        rolesAndClustersProvider.getClustersByRoleData(clusters);
      // asMap gives one entry per distinct role, so each role is added once. Example: rows for
      // role R1 (two clusters) and role R2 (one cluster) give the roles [R1, R2]. The cache then
      // gets R1 mapped to a two-row list and R2 mapped to a one-row list.
      for (Map.Entry<TeamForgeRoleData, Collection<RoleClusterSoapRow>> roleClusters : clustersByRoleData
          .asMap().entrySet()) {
        roles.add(roleClusters.getKey());

        RoleClusterSoapList clustersList = new RoleClusterSoapList();
        clustersList
            .setDataRows(Iterables.toArray(roleClusters.getValue(), RoleClusterSoapRow.class));
        clustersCache.put(roleClusters.getKey().getId(), clustersList);
      }
    } catch (RuntimeException e) {
      return new Response<>(e);
    }

    return Response.withPayload(roles);
  }
}
