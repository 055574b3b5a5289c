/*
 * Assembles dashboard access sections for a project. The first section grants the project member
 * group together with any DAP group references from ParentRepoDashboardsDapReferencesProvider.
 * When TeamForgeProjectCache reports a parent project, the sections that
 * ChildRepoDashboardsAccessSection builds for that parent are appended after it.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.providers.ParentRepoDashboardsDapReferencesProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
class ParentRepositoryProjDashboardAccessProvider {

	private final GroupReferenceDataProvider groupReferenceDataProvider;
	private final ParentRepositoryDashboardsSectionFactory dashboardsSectionFactory;
	private final ChildRepoDashboardsAccessSection childSectionsFactory;
	private final TeamForgeProjectCache projCache;
	private final ParentRepoDashboardsDapReferencesProvider dapGroupsProvider;

	@Inject
	ParentRepositoryProjDashboardAccessProvider(
			GroupReferenceDataProvider groupReferenceDataProvider,
			ParentRepositoryDashboardsSectionFactory dashboardsSectionFactory,
			ChildRepoDashboardsAccessSection childSectionsFactory,
			TeamForgeProjectCache projCache,
			ParentRepoDashboardsDapReferencesProvider dapGroupsProvider) {
		this.dashboardsSectionFactory = dashboardsSectionFactory;
		this.groupReferenceDataProvider = groupReferenceDataProvider;
		this.childSectionsFactory = childSectionsFactory;
		this.projCache = projCache;
		this.dapGroupsProvider = dapGroupsProvider;
	}

	/**
	 * The dashboards section is always the first element; parent-derived sections, if any, follow
	 * in the order the child factory returns them.
	 */
	List<AccessSection> get(String projPath, String projId) {
		List<AccessSection> result = new ArrayList<AccessSection>();

		GroupReference groupRef = groupReferenceDataProvider
				.getProjectMemberReference(projId);
		Iterable<GroupReference> dapGroupReferences = dapGroupsProvider
				.getDapGroupReferences(projId);
		// Iterables.concat returns a lazy view with the member group first and then the DAP
		// references, so the DAP iterable is only walked when the factory iterates it.
		Iterable<GroupReference> groupRefs = Iterables.concat(Lists
				.newArrayList(groupRef), dapGroupReferences);

		result.add(dashboardsSectionFactory.create(groupRefs, projPath, projId));

		Optional<String> parentProjId = projCache.getParentProjectId(projId);
		// A project with no known parent gets just the single dashboards section.
		if (!parentProjId.isPresent()) {
			return result;
		}

		// The child sections are built from the parent's id, not from projId.
		result.addAll(childSectionsFactory.create(parentProjId.get()));
		return result;
	}
}
