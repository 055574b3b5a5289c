/*
 * Builds an access section for all refs (AccessSection.ALL) whose only permission is READ, with
 * one rule for a single group.
 */
package com.galroto.gerrit.workers;

import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

@Singleton
class ParentRepositoryReadSectionFactory {

	public AccessSection create(AccountGroup memberGroup) {
		// Converts the account group to a group reference and delegates to the overload below.
		return create(GroupReference.forGroup(memberGroup));
	}

	public AccessSection create(GroupReference groupRef) {
		Permission readPermission = new Permission(Permission.READ);
		readPermission.add(new PermissionRule(groupRef));
		AccessSection result = new AccessSection(AccessSection.ALL);
		// setPermissions replaces the section's permission list, leaving READ as its sole
		// permission.
		result.setPermissions(Lists.newArrayList(readPermission));

		return result;
	}

}
