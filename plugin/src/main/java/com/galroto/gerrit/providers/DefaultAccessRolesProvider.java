/*
 * Gives a TeamForge project's default access roles as a Response. It reads the project's default
 * role clusters from DefaultAccessClustersListCache and groups them by role through
 * RoleClusterSoapRowsByRoleDataProvider. Each role's clusters are put in RoleClusterCache under
 * the role id. Disabled support, a missing payload or an empty row array all give the shared empty
 * response, while a failed lookup is logged and returned as an error response.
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
   * One shared instance with an empty payload, returned for every "no roles" case.
   */
  private static final Response<Iterable<TeamForgeRoleData>> EMPTY_RESPONSE =
      Response.withPayload(Collections.emptyList());

  private final DefaultAccessClustersListCache defaultAccessClustersCache;
  private final RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider;
  private final RoleClusterCache clustersCache;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  DefaultAccessRolesProvider(
      DefaultAccessClustersListCache defaultAccessClustersCache,
      RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider,
      RoleClusterCache clustersCache,
      @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
    this.defaultAccessClustersCache = defaultAccessClustersCache;
    this.rolesAndClustersProvider = rolesAndClustersProvider;
    this.clustersCache = clustersCache;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  public Response<Iterable<TeamForgeRoleData>> get(String projectId) {
    if (!supportDefaultAccessPermissions) {
      return EMPTY_RESPONSE;
    }

    // When support is off the method returns earlier, so the cache is never queried for the
    // project.
    Response<RoleCluster2SoapList> defaultRoleClusters = defaultAccessClustersCache.get(projectId);

    // An exception takes precedence over the payload, so a failed response is never read for rows.
    if (defaultRoleClusters.exception().isPresent()) {
      Response.logError(
          LOG,
          defaultRoleClusters,
          "Getting default role clusters for project {} failed.",
          projectId);
      // Carries the same failure over into the role-data response type.
      return Response.toErrorResponseOfType(defaultRoleClusters);
    }

    if (!defaultRoleClusters.payload().isPresent()) {
      LOG.info("There is no default access clusters for project {}", projectId);
      return EMPTY_RESPONSE;
    }

    // The payload is checked as present just above, so get() cannot fail here.
    return getRowsFromClusters(defaultRoleClusters.payload().get().getDataRows());
  }

  private Response<Iterable<TeamForgeRoleData>> getRowsFromClusters(
      RoleCluster2SoapRow[] roleCluster2SoapRows) {
    // With no rows, the grouping provider is not called and the cluster cache is left unchanged.
    if (roleCluster2SoapRows.length == 0) {
      return EMPTY_RESPONSE;
    }

    List<TeamForgeRoleData> roles = new ArrayList<>();

    try {
      Multimap<TeamForgeRoleData, RoleClusterSoapRow> clustersByRoleData =
          rolesAndClustersProvider.getClustersByRoleData(roleCluster2SoapRows);

      // Each role appears once, as the map has one key per role, and its clusters travel together
      // as one collection.
      for (Map.Entry<TeamForgeRoleData, Collection<RoleClusterSoapRow>> roleClusters :
          clustersByRoleData.asMap().entrySet()) {
        roles.add(roleClusters.getKey());
        RoleClusterSoapList clustersList = new RoleClusterSoapList();
        clustersList.setDataRows(
            Iterables.toArray(roleClusters.getValue(), RoleClusterSoapRow.class));
        // Feeds the cluster cache as a side effect, so callers that later need a role's clusters
        // find them under its id.
        clustersCache.put(roleClusters.getKey().getId(), clustersList);
      }
    } catch (RuntimeException e) {
      // A runtime failure part way through leaves the roles already added to the cluster cache in
      // place and returns only the error, with no partial role list.
      return new Response<>(e);
    }

    return Response.withPayload(roles);
  }
}
