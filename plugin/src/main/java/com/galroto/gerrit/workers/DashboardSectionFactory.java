package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.DashboardRefProvider;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * This factory creates {@link AccessSection}s with read permission rules
 * of a given action on a project's dashboard refs.
 */
@Singleton
class DashboardSectionFactory {

    private final DashboardRefProvider dashboardRefProvider;

    @Inject
    DashboardSectionFactory(DashboardRefProvider dashboardRefProvider) {
        this.dashboardRefProvider = dashboardRefProvider;
    }


    /**
    * Creates {@link AccessSection} for TeamForge groups.
    *
    * @param groupRefs - Access section is created for these group references.
    * @param projPath - TeamForge's project path.
    * @param projId - TeamForge project id.
    * @param action - Access group action.
    *
    * @return Access section with read rules on the project's dashboard refs.
    */
    public AccessSection create(Iterable<GroupReference> groupRefs, String projPath, String projId, PermissionRule.Action action) {
        // A section holds a single "read" permission with one rule per group, in the order the
        // groups are given. An empty iterable yields a read permission with no rules.
        Permission permission = new Permission("read");
        // The list holds the same Permission object that the loop fills, so rules added afterwards
        // are still included.
        List<Permission> permissions = Lists.newArrayList(permission);
        for (GroupReference groupRef : groupRefs) {
            PermissionRule rule = newPermissionRule(groupRef, action);
            permission.add(rule);
        }

        // The ref pattern comes only from the project id and path, so sections for different
        // projects differ only in their ref pattern and groups.
        String refPattern = dashboardRefProvider.get(projId, projPath);
        AccessSection section = new AccessSection(refPattern);
        section.setPermissions(permissions);
        return section;
    }


    /**
     * Create a new permission rule for given group reference and action.
     *
     * @param groupRef - Reference to group.
     * @param action - Action which rule specifies.
     *
     * @return {@link PermissionRule}
     */
    private PermissionRule newPermissionRule(
        GroupReference groupRef, PermissionRule.Action action) {
            PermissionRule rule = new PermissionRule(groupRef);
            rule.setAction(action);
            return rule;
    }
}
