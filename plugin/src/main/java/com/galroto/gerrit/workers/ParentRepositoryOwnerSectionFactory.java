/*
 * Builds an access section that covers all refs (AccessSection.ALL) and holds a single Owner
 * permission. That permission has one rule for the given group. The one-argument form makes it an
 * allow rule.
 */
package com.galroto.gerrit.workers;

import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Singleton;

@Singleton
class ParentRepositoryOwnerSectionFactory {
    public AccessSection create(GroupReference groupRef) {
        return create(groupRef, PermissionRule.Action.ALLOW);
    }
    /**
     * Each call returns a new section whose permission list is replaced with just this Owner
     * permission.
     */
    public AccessSection create(GroupReference groupRef, PermissionRule.Action action) {
        Permission ownPermission = new Permission(Permission.OWNER);
        PermissionRule permissionRule = new PermissionRule(groupRef);
        permissionRule.setAction(action);
        ownPermission.add(permissionRule);
        AccessSection section = new AccessSection(AccessSection.ALL);
        section.setPermissions(Lists.newArrayList(ownPermission));

        return section;
    }
}
