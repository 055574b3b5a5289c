/*
 * Decides whether a TeamForge role grants project administration. It fetches the role's clusters
 * over the RBAC SOAP service and checks whether any of them is the project_admin cluster.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.function.Predicate;

@Singleton
public class IsProjectAdminRole implements Predicate<TeamForgeRoleData> {

  private final RbacSoap rbac;

  private final IsProjectAdminCluster isProjectAdminCluster;

  @Inject
  IsProjectAdminRole(RbacSoap rbac, IsProjectAdminCluster isProjectAdminCluster) {
    this.rbac = rbac;
    this.isProjectAdminCluster = isProjectAdminCluster;
  }

  @Override
  public boolean test(TeamForgeRoleData input) {

    Response<RoleClusterSoapList> clusterList = rbac.listCluster(input.getId());

    // Each test makes a SOAP request; when there is no payload, for whatever reason, the role
    // counts as not admin.
    if (clusterList.payload().isPresent()) {
      RoleClusterSoapRow[] clusters = clusterList.payload().get().getDataRows();
      return Arrays.stream(clusters).filter(isProjectAdminCluster).findAny().isPresent();
    }
    return false;
  }
}
