/*
 * Builds the access sections for site-wide roles by passing one fixed role object and four
 * operation clusters to AccessSectionGetter, along with the repository id, project id and
 * category. The cluster array and the role are static, set up once when the class loads, and
 * reused by every call.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.google.common.base.MoreObjects;
import com.google.gerrit.common.data.AccessSection;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

@Singleton
class SiteWideRolesAccessSectionGetter {

  /**
   * Four empty cluster rows whose names are filled in only by the static block below, which runs
   * before any instance can call get.
   */
  private static final RoleClusterSoapRow[] CLUSTERS = {new RoleClusterSoapRow(), new RoleClusterSoapRow(), new RoleClusterSoapRow(), new RoleClusterSoapRow()};

  static {
    CLUSTERS[0].setOperationClusterName("scm_view");
    CLUSTERS[1].setOperationClusterName("scm_commit");
    CLUSTERS[2].setOperationClusterName("scm_delete");
    CLUSTERS[3].setOperationClusterName("scm_admin");
  }

  /**
   * Fixed role whose title equals its constant id, with no creating project and no role type.
   */
  private static final TeamForgeRoleData SITE_WIDE_ROLE = new TeamForgeRoleData() {
    @Override
    public String getId() {
      return "siteWideAccessClusters";
    }

    @Override
    public String getTitle() {
      return getId();
    }

    @Override
    public String getCreatedInProjectId() {
      return null;
    }

    @Override
    public String getRoleType() {
      return null;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).add("id", getId()).toString();
    }
  };

  private final AccessSectionGetter accessSectionGetter;

  @Inject
  SiteWideRolesAccessSectionGetter(AccessSectionGetter accessSectionGetter) {
    this.accessSectionGetter = accessSectionGetter;
  }

  Set<AccessSection> get(String repoId, String projId, TeamForgeRepoCategory converter) {
    return accessSectionGetter.get(repoId, converter, SITE_WIDE_ROLE, CLUSTERS, projId);
  }
}
