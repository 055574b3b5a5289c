package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for saving content of teamforge-repo.metadata.
 */
@Singleton
public class TeamForgeProjectMetaDataSaver extends
        TeamForgeMetaDataSaver<TeamForgeProjectMetaDataUpdater.InternalFactory> {

    private final static Logger LOG = LoggerFactory.getLogger(TeamForgeProjectMetaDataSaver.class);

    @Inject
    TeamForgeProjectMetaDataSaver(GitRepositoryManager manager,
                                  @GerritPersonIdent Provider<PersonIdent> serverIdentProvider,
                                  TeamForgeProjectMetaDataUpdater.InternalFactory writerFactory) {
        super(manager, serverIdentProvider, writerFactory);
    }

    /**
     * Save TeamForge metadata for the given project by saving values from metaData parameter.
     *
     * @param projectId TeamForge project ID to save metadata to
     * @param metaData  teamforge-repo.metadata file settings
     */
    public void save(String projectId, TeamForgeProjectMetaDataWritable metaData) {
        // Uses the same "TF-Projects/" prefix as TeamForgeProjectMetaDataProvider, so a saved ID
        // reads back under the same name.
        String projectName = "TF-Projects/" + projectId;
        save(new Project.NameKey(projectName), metaData);
    }

    /**
     * Save TeamForge metadata for the given project by saving values from metaData parameter.
     *
     * @param nameKey  Gerrit project name to save metadata to
     * @param metaData teamforge-repo.metadata file settings
     */
    public void save(Project.NameKey nameKey, TeamForgeProjectMetaDataWritable metaData) {
        PersonIdent personIdent = serverIdentProvider.get();

        try (Repository repo = repoManager.openRepository(nameKey)) {
            // A fresh writable object is passed in, so loading fills it with the current file
            // values. Only the linked app ID from the argument is then copied over it.
            TeamForgeProjectMetaDataUpdater writer =
                    accessorFactory.create(nameKey, repo, new TeamForgeProjectMetaDataWritable());

            // Loading must happen before commit so the commit builds on the current revision of
            // the metadata ref.
            TeamForgeProjectMetaDataWriter saver =
                    TeamForgeProjectMetaDataWriter.read(writer);

            // update new project metadata
            writer.getTeamForgeMetaData().setProjectLinkedAppId(metaData.getProjectLinkedAppId());

            // The same server identity is used as author and committer.
            writer.getCommitBuilder().setAuthor(personIdent);
            writer.getCommitBuilder().setCommitter(personIdent);
            writer.getCommitBuilder().setMessage("Update project metadata.");

            // saver holds the file content, and writer holds the repository and the commit
            // builder.
            saver.commit(writer);
        } catch (IOException | ConfigInvalidException e) {
            // Failures are only logged. The method returns normally, so callers get no sign that
            // nothing was saved.
            log(nameKey.get(), e);
        }
    }

    private void log(String projectName, Exception e) {
        final String msg = String.format("Saving meta data for project %s failed.", projectName);
        LOG.info(msg);
        LOG.debug(msg, e);
    }
}
