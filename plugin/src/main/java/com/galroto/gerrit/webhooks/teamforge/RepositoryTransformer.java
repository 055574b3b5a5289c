/*
 * Builds the TeamForge Repository description for a Gerrit project. It combines the project cache,
 * optional TeamForge repository metadata and the repository link provider. The metadata, when
 * present, supplies the id and full name; otherwise both fall back to the Gerrit project name.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.RepositoryLinkProvider;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryTransformer implements Function<Project.NameKey, Repository> {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryTransformer.class);

    private final ProjectCache projects;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final RepositoryLinkProvider linkProvider;

    @Inject
    protected RepositoryTransformer(
            ProjectCache projects,
            TeamForgeExtendedRepositoryDataProvider repoDataProvider,
            RepositoryLinkProvider linkProvider) {
        this.projects = projects;
        this.repoDataProvider = repoDataProvider;
        this.linkProvider = linkProvider;
    }

    @Override
    public Repository apply(Project.NameKey name) {
        // A project missing from the cache is logged at warn level and yields null, so callers
        // receive a null repository rather than an exception.
        ProjectState state = projects.get(name);
        if (state == null) {
            LOG.warn("Repository {} doesn't exist", name);
            return null;
        }
        Project project = state.getProject();
        // This is Guava's Optional, as imported, hence the isPresent()/get() checks.
        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(name.get());
        // Without metadata, the id and full name both fall back to the project name. For example,
        // project tools/build with no metadata gives tools/build for the id, name and full name.
        String repoId = repoData.isPresent() ? repoData.get().getRepoId() : project.getName();
        String title = repoData.isPresent() ? repoData.get().getTitle() : project.getName();

        // The name always comes from the Gerrit project, even when the metadata supplies a
        // different id and title.
        return new Repository.Builder()
                .withId(repoId)
                .withName(project.getName())
                .withFullName(title)
                .withDescription(project.getDescription())
                .withUrl(linkProvider.get(name))
                .build();
    }
}
