/*
 * Builds owner access sections for a project's administrators. One section always covers the
 * project admin group reference from GroupReferenceDataProvider. A second section for the
 * site-wide project admin role is added only when the injected supportSiteWideRoles flag is true.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
class ParentRepositoryProjAdminsAccessProvider {

	private final GroupReferenceDataProvider groupReferenceDataProvider;
	private final ParentRepositoryOwnerSectionFactory ownerSectionFactory;
	private final boolean supportSiteWideRoles;

	@Inject
	ParentRepositoryProjAdminsAccessProvider(
			GroupReferenceDataProvider groupReferenceDataProvider,
			ParentRepositoryOwnerSectionFactory ownerSectionFactory,
			@TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
		this.ownerSectionFactory = ownerSectionFactory;
		this.groupReferenceDataProvider = groupReferenceDataProvider;
		this.supportSiteWideRoles = supportSiteWideRoles;
	}

	/**
	 * Returns a new mutable list of one or two sections, with the project admin section always
	 * first; with the flag off the list holds exactly one section.
	 */
	List<AccessSection> get(String tfProjectId) {
		List<AccessSection> result = new ArrayList<AccessSection>();
		GroupReference groupRef = groupReferenceDataProvider
				.getProjectAdminReference(tfProjectId);
		result.add(ownerSectionFactory.create(groupRef));
		
		if (supportSiteWideRoles) {
			GroupReference reference = GroupReferenceDataProvider
					.getSiteWideProjectAdminRoleReference();
			// The site-wide section uses the two-argument factory overload, which passes an
			// explicit ALLOW action.
			result.add(ownerSectionFactory.create(reference, PermissionRule.Action.ALLOW));
		}
		
		return result;
	}
}
