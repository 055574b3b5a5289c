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
 * TeamForgeRepoMetaData class.
 */
@Singleton
public class TeamForgeRepoMetaDataProvider {

    private final static Logger LOG = LoggerFactory.getLogger(TeamForgeRepoMetaDataProvider.class);

    private final GitRepositoryManager repoManager;
    private final TeamForgeRepoMetaDataAccessor.InternalFactory accessorFactory;

    @Inject
    TeamForgeRepoMetaDataProvider(GitRepositoryManager repoManager,
                                  TeamForgeRepoMetaDataAccessor.InternalFactory accessorFactory) {
        this.repoManager = repoManager;
        this.accessorFactory = accessorFactory;
    }

    /**
     * Read TeamForge metadata for the given repository.
     *
     * @param repoName Gerrit repository that we want to read TeamForge metadata from
     * @return Optional of representation of teamforge-repo.metadata file belonging to the
     * the given repository.
     */
    public Optional<TeamForgeRepoMetaData> get(String repoName) {
        final TeamForgeRepoMetaData metaData = new TeamForgeRepoMetaData();
        // The repository name is used as given, with no "TF-Projects/" prefix, unlike the project
        // metadata provider.
        Project.NameKey name = new Project.NameKey(repoName);

        try (Repository repo = repoManager.openRepository(name)) {
            TeamForgeRepoMetaDataAccessor accessor =
                    accessorFactory.create(name, repo, metaData);

            // Fills metaData in place through the accessor; the returned reader object is not
            // needed.
            TeamForgeRepoMetaDataReader.read(accessor);

            // An unset or empty repoId is reported as absent even when other keys are present.
            return Strings.isNullOrEmpty(metaData.getRepoId()) ?
                    Optional.absent() : Optional.of(metaData);

        } catch (ConfigInvalidException | IOException e) {
            // Failures are never thrown to the caller. The info line omits the stack trace and the
            // debug line carries it.
            log(repoName, e);
            return Optional.absent();
        }
    }

    private void log(String repoName, Exception e) {
        final String msg = String.format("Cannot read TeamForge metadata for %s repository.", repoName);
        LOG.info(msg);
        LOG.debug(msg, e);
    }
}
