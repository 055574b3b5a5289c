package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ParentRepositoryProvider {

	private final Boolean syncTfProjectHierarchy;
	private final HierarchyParentRepoProvider hierarchyProvider;
	private final GerritParentRepositoryProvider gerritParentProvider;

	@Inject
	ParentRepositoryProvider(HierarchyParentRepoProvider hierarchyProvider,
			GerritParentRepositoryProvider gerritParentProvider,
			@TeamForgeSyncProjectHierarchy final Boolean syncTfProjectHierarchy) {
		this.hierarchyProvider = hierarchyProvider;
		this.gerritParentProvider = gerritParentProvider;
		this.syncTfProjectHierarchy = syncTfProjectHierarchy;
	}

	/**
	 * The flag is fixed when the object is injected, so every call uses the same source. When sync
	 * is on, only the project id of repoData is used.
	 */
	public Project get(RepositoryData repoData) {
		// when project hierarchy sync is on, parent repo is same as computed
		// from hierarchy
		if (syncTfProjectHierarchy) {
			return hierarchyProvider.get(repoData.getProjectId());
		}

		// for hierarchy sync off, parent repositories come from
		// GerritParentRepositoryProvider
		return gerritParentProvider.get(repoData);
	}
}
