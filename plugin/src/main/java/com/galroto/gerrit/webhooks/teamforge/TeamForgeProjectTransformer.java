/*
 * Resolves a Gerrit project name to its TeamForge project id and web URL. The project must first
 * exist in the project cache, and then TeamForge metadata for it must be available from the
 * extended repository data provider. If either lookup yields nothing, a warning is logged and the
 * result is empty; the transformers turn that into a null project.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TeamForgeProjectTransformer {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeProjectTransformer.class);

    private final ProjectCache projects;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final String url;

    @Inject
    TeamForgeProjectTransformer(final ProjectCache projects,
            final TeamForgeExtendedRepositoryDataProvider repoDataProvider,
            @TeamForgeUrl final String url) {
        this.projects = projects;
        this.repoDataProvider = repoDataProvider;
        this.url = url;
    }

    Optional<TeamForgeProject> apply(final Project.NameKey name) {

        final ProjectState state = projects.get(name);
        if (state == null) {
            LOG.warn("Repository {} doesn't exist", name);
            return Optional.empty();
        }

        // The provider takes the plain name string and returns a Guava Optional, which toJavaUtil
        // converts to a java.util.Optional.
        final Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(name.get()).toJavaUtil();
        if (!repoData.isPresent()) {
            LOG.warn("Getting repository {} TF data failed", name);
            return Optional.empty();
        }

        final TeamForgeRepoMetaData repo = repoData.get();
        // The URL is plain concatenation: a base of B and a project path of P give
        // B/sf/projects/P. A base that already ends in a slash produces a double slash.
        String projectUrl = new StringBuilder(url).append("/sf/projects/").append(repo.getProjectPath()).toString();

        return Optional.of(new TeamForgeProject(repo.getProjectId(), projectUrl));
    }

}
