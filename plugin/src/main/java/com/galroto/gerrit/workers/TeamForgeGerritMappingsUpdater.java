/*
 * Reacts to ref updates through the hooks of AbstractTeamForgeGerritMappingsUpdater. An update is
 * ignored unless it touches a project accepted by IsTeamForgeManagedProject and a ref accepted by
 * IsMetaRef. For a relevant update, the project's cached mappings are invalidated and a background
 * repository refresh is requested.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.FilePaths;
import com.galroto.gerrit.common.AbstractTeamForgeGerritMappingsUpdater;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.TeamForgeGerritMappingProvider;
import com.galroto.gerrit.schedulers.RepositoryRefreshScheduler;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Reacts to meta ref updates of TeamForge managed projects
 */
@Singleton
public class TeamForgeGerritMappingsUpdater extends AbstractTeamForgeGerritMappingsUpdater {

    private final IsMetaRef isMetaRef;
    private final IsTeamForgeManagedProject isTFProject;
    private final Provider<TeamForgeGerritMappingProvider> mappingsProvider;
    private final RepositoryRefreshScheduler refreshService;

    @Inject
    TeamForgeGerritMappingsUpdater(IsMetaRef isMetaRef,
                                   FilePaths filePaths,
                                   GitRepositoryProvider repoProvider,
                                   IsTeamForgeManagedProject isTFProject,
                                   AccessRightReader accessRightReader,
                                   Provider<TeamForgeGerritMappingProvider> mappingsProvider,
                                   RepositoryRefreshScheduler refreshService) {
        super(filePaths, repoProvider, accessRightReader);
        this.isMetaRef = isMetaRef;
        this.isTFProject = isTFProject;
        this.refreshService = refreshService;
        this.mappingsProvider = mappingsProvider;
    }

    @Override
    protected boolean isNotInteresting(Project.NameKey project, String refName) {
        return !isTFProject.test(project) ||
               !isMetaRef.test(refName);
    }

    @Override
    protected void doUpdate(Project.NameKey project) {
        // Invalidate cached mappings of the project and schedule a repository refresh
        mappingsProvider.get().invalidate(project);
        // Invalidation comes first, so if the scheduled refresh reads this project's mappings, it
        // does not get the old cached ones.
        refreshService.runInBackground();
    }
}
