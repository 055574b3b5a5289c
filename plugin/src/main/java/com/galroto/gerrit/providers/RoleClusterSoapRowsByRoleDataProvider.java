/*
 * For each role row, converts the row to TeamForgeRoleData and asks the RBAC SOAP service for that
 * role's clusters, making one remote call per role. The results are collected into a multimap
 * keyed by role. The first failed call aborts the whole mapping, so a caller gets either a
 * complete map or an exception.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.converters.RoleCluster2SoapRowToRoleDataConverter;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

/**
 * Groups the operation clusters of default access roles by role. Throws when a role or its
 * clusters cannot be read.
 */
@Singleton
class RoleClusterSoapRowsByRoleDataProvider {

    private final RoleCluster2SoapRowToRoleDataConverter toRoleData;
    private final RbacSoap rbacSoap;

    @Inject
    RoleClusterSoapRowsByRoleDataProvider(RoleCluster2SoapRowToRoleDataConverter toRoleData,
                                          RbacSoap rbacSoap) {
        this.toRoleData = toRoleData;
        this.rbacSoap = rbacSoap;
    }

    /**
     * Empty input gives an empty map without any remote call.
     */
    Multimap<TeamForgeRoleData, RoleClusterSoapRow> getClustersByRoleData(RoleCluster2SoapRow[] rows) {
        // LinkedHashMultimap keeps roles and clusters in input order and holds each role-cluster
        // pair once. Two rows that convert to equal role data share one key.
        Multimap<TeamForgeRoleData, RoleClusterSoapRow> clustersByRole = LinkedHashMultimap.create();
        for (RoleCluster2SoapRow row : rows) {
            TeamForgeRoleData role = toRoleData.apply(row);
            Response<RoleClusterSoapList> clusters = rbacSoap.listCluster(row.getRoleId());
            // Only the response's exception decides failure. A response with neither payload nor
            // exception adds nothing and does not throw.
            if (clusters.exception().isPresent()) {
                // The role id goes into the message, and the SOAP error stays attached as the
                // cause.
                throw new RuntimeException("Cannot get clusters of role " + row.getRoleId(),
                        clusters.exception().get().get());
            }
            // A role with no cluster rows gets no entry at all, so callers cannot tell it apart
            // from a role that was never listed.
            if (clusters.payload().isPresent() && clusters.payload().get().getDataRows() != null) {
                clustersByRole.putAll(role, Arrays.asList(clusters.payload().get().getDataRows()));
            }
        }
        return clustersByRole;
    }
}
