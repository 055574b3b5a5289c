/*
 * Writes TeamForge repository metadata into a Gerrit project's repository as a metadata commit.
 * storeRepoIdInMetaData copies fields from RepositoryData, plus a project path from the caller,
 * into a writable holder. save then opens the repository, builds an updater through the injected
 * factory, loads the current metadata through TeamForgeRepoMetaDataWriter.read, overwrites its
 * fields and commits under the server identity. Failures are logged, not thrown.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.providers.RepositoryData;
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

@Singleton
public class TeamForgeRepoMetaDataSaver
        extends TeamForgeMetaDataSaver<TeamForgeRepoMetaDataUpdater.InternalFactory> {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeRepoMetaDataSaver.class);

    @Inject
    TeamForgeRepoMetaDataSaver(GitRepositoryManager manager,
                               @GerritPersonIdent Provider<PersonIdent> serverIdentProvider,
                               TeamForgeRepoMetaDataUpdater.InternalFactory writerFactory) {
        super(manager, serverIdentProvider, writerFactory);
    }

    /**
     * projectPath comes from the caller rather than from repoData; every other field is copied one
     * to one from repoData.
     */
    public void storeRepoIdInMetaData(String repoName, RepositoryData repoData, String projectPath) {
        TeamForgeRepoMetaDataWritable meta = new TeamForgeRepoMetaDataWritable();
        meta.setRepoId(repoData.getId());
        meta.setPath(repoData.getPath());
        meta.setTitle(repoData.getTitle());
        meta.setDirectory(repoData.getRepositoryDirectory());
        meta.setProjectId(repoData.getProjectId());
        meta.setProjectPath(projectPath);
        meta.setIdRequiredOnCommit(repoData.getIdRequiredOnCommit());

        save(repoName, meta);
    }

    public void save(String repoName, TeamForgeRepoMetaDataWritable meta) {
        save(new Project.NameKey(repoName), meta);
    }

    public void save(Project.NameKey nameKey, TeamForgeRepoMetaDataWritable meta) {
        PersonIdent personIdent = serverIdentProvider.get();
        // try-with-resources closes the repository after the commit or on failure. The updater
        // starts from an empty holder that read then loads, so the setters below replace the
        // loaded values field by field.
        try (Repository repo = repoManager.openRepository(nameKey)) {
            TeamForgeRepoMetaDataUpdater writer = accessorFactory.create(nameKey, repo, new TeamForgeRepoMetaDataWritable());
            TeamForgeRepoMetaDataWriter saver = TeamForgeRepoMetaDataWriter.read(writer);
            writer.getTeamForgeMetaData().setRepoId(meta.getRepoId());
            writer.getTeamForgeMetaData().setPath(meta.getPath());
            writer.getTeamForgeMetaData().setTitle(meta.getTitle());
            writer.getTeamForgeMetaData().setDirectory(meta.getDirectory());
            writer.getTeamForgeMetaData().setProjectId(meta.getProjectId());
            writer.getTeamForgeMetaData().setProjectPath(meta.getProjectPath());
            writer.getTeamForgeMetaData().setIdRequiredOnCommit(meta.getIdRequiredOnCommit());
            writer.getCommitBuilder().setAuthor(personIdent);
            writer.getCommitBuilder().setCommitter(personIdent);
            // Because a non-empty message is set here, the default message in
            // TeamForgeRepoMetaDataWriter.onSave is not used for these commits.
            writer.getCommitBuilder().setMessage("Update repository metadata.");
            saver.commit(writer);
        } catch (IOException | ConfigInvalidException e) {
            log(nameKey.get(), e);
        }
    }

    /**
     * Logs the message alone at info level and again with the stack trace at debug level, so the
     * trace appears only when debug logging is on.
     */
    private void log(String repoName, Exception e) {
        String msg = String.format("Saving meta data for repository %s failed. Will retry during next synchronization.", repoName);
        LOG.info(msg);
        LOG.debug(msg, e);
    }
}
