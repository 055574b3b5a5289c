package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to provide a config reading service for teamforge-repo.metadata.
 * Using this class might be the only preferable way of obtaining reference to
 * TeamForgeProjectMetaData class.
 */
@Singleton
public class TeamForgeProjectMetaDataProvider {

    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForgeProjectMetaDataProvider.class);

    private final GitRepositoryManager repoManager;
    private final TeamForgeProjectMetaDataAccessor.InternalFactory factory;

    @Inject
    TeamForgeProjectMetaDataProvider(GitRepositoryManager repoManager,
                                     TeamForgeProjectMetaDataAccessor.InternalFactory factory) {
        this.repoManager = repoManager;
        this.factory = factory;
    }

    /**
     * Read TeamForge metadata for the given project.
     *
     * @param projectId TeamForge project ID to read metadata from
     * @return Optional of representation of teamforge-repo.metadata file belonging to the
     * the given project.
     */
    public Optional<TeamForgeProjectMetaData> get(String projectId) {

        final TeamForgeProjectMetaData data = new TeamForgeProjectMetaData();
        // The Gerrit project name is the TeamForge project ID under the "TF-Projects/" prefix; for
        // example, ID "proj1001" opens repository "TF-Projects/proj1001".
        Project.NameKey name = new Project.NameKey("TF-Projects/" + projectId);

        try (Repository repo = repoManager.openRepository(name)) {
            TeamForgeProjectMetaDataAccessor accessor =
                    factory.create(name, repo, data);

            // Fills data in place through the accessor; the returned reader object is not needed.
            TeamForgeProjectMetaDataReader.read(accessor);

            // An unset or empty projectLinkedAppId is reported as absent, the same as a read
            // failure, so callers cannot tell a missing file from a broken one.
            return Strings.isNullOrEmpty(data.getProjectLinkedAppId()) ?
                    Optional.absent() : Optional.of(data);

        } catch (ConfigInvalidException | IOException e) {
            // Failures are never thrown to the caller. The info line omits the stack trace and the
            // debug line carries it.
            log(name.get(), e);
            return Optional.absent();
        }
    }

    private void log(String project, Exception e) {
        final String msg = String.format("Cannot read TeamForge metadata for project %s.", project);
        LOG.info(msg);
        LOG.debug(msg, e);
    }
}
