/*
 * Looks up TeamForge repository metadata for a Gerrit project name and exposes it as a
 * TeamForgeProject or a repository id. Both methods return null when the metadata provider has no
 * entry.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.repository.browser.model.TeamForgeProject;
import com.google.common.base.Optional;
import com.google.gerrit.common.ProjectUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The TeamForge project and repository a Gerrit project belongs to; null for a project TeamForge
 * does not know.
 */
@Singleton
public class ProjectUtilities {
    private final TeamForgeExtendedRepositoryDataProvider repositoryData;

    @Inject
    ProjectUtilities(TeamForgeExtendedRepositoryDataProvider repositoryData) {
        this.repositoryData = repositoryData;
    }

    public TeamForgeProject getTeamForgeProject(String project) {
        // Removing ".git" makes "app.git" and "app" hit the same entry.
        Optional<TeamForgeRepoMetaData> data = repositoryData.get(ProjectUtil.stripGitSuffix(project));
        if (!data.isPresent()) {
            return null;
        }
        // A new object is built on every call, holding only the project id and path from the
        // metadata.
        TeamForgeProject tfProject = new TeamForgeProject();
        tfProject.setId(data.get().getProjectId());
        tfProject.setPath(data.get().getProjectPath());
        return tfProject;
    }

    /**
     * The id of the TeamForge repository.
     */
    public String getTeamForgeRepository(String project) {
        Optional<TeamForgeRepoMetaData> data = repositoryData.get(ProjectUtil.stripGitSuffix(project));
        // Same lookup as above, with the same suffix handling.
        return data.isPresent() ? data.get().getRepoId() : null;
    }
}
