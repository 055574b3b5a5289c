/*
 * Matches an RBAC role cluster whose operation cluster name is exactly project_admin; a null name
 * gives false instead of throwing.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.google.inject.Singleton;

import java.util.function.Predicate;

@Singleton
public class IsProjectAdminCluster implements Predicate<RoleClusterSoapRow> {

  @Override
  public boolean test(RoleClusterSoapRow input) {
    return "project_admin".equals(input.getOperationClusterName());
  }
}
