/*
 * Chooses the Gerrit group for a TeamForge role in a project. Roles without a creating project are
 * treated as site-wide. Roles whose title marks them as default-access-permission roles go to
 * their own provider. All other roles become a plain project-role group.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class RoleRowToGroupReferenceConverter {

    private final GroupReferenceDataProvider accountGroupProvider;
    private final DefaultAccessPermissionsGroupReferenceDataProvider dapGroupProvider;

    @Inject
    RoleRowToGroupReferenceConverter(
            final GroupReferenceDataProvider accountGroupProvider,
            final DefaultAccessPermissionsGroupReferenceDataProvider dapGroupProvider) {
        this.accountGroupProvider = accountGroupProvider;
        this.dapGroupProvider = dapGroupProvider;
    }

    public Optional<GroupReference> get(final TeamForgeRoleData role,
            final String projId, final String clusterName) {
      // A null creating project sends the role to the site-wide lookup, keyed by project and
      // cluster name. The role's own name and UUID are not used in that case.
      if (role.getCreatedInProjectId() == null) {
          return accountGroupProvider.getSiteWideRoleReference(projId, clusterName);
      }
      if (AccountGroupUtil.isDefaultAccessPermissionsProjectRole(role
          .getTitle())) {
        return dapGroupProvider.getGroupReference(role, projId);
      }
      // For ordinary project roles the result is always present.
      String name = accountGroupProvider.getName(role);
      AccountGroup.UUID uuid = accountGroupProvider.getUUID(role);
      return Optional.of(new GroupReference(uuid, name));
  }
}
