package com.galroto.gerrit.meta;

import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * Class responsible for reading config file teamforge-repo.metadata.
 * It is supposed to be read-only implementation.
 */
public class TeamForgeRepoMetaDataReader extends VersionedMetaData {

    protected static final String REPO_ID_KEY = "repoId";
    protected static final String REPO_PATH = "repoPath";
    protected static final String REPO_TITLE = "repoTitle";
    protected static final String REPO_DIR = "repoDirectory";
    protected static final String REPO_ID_REQUIRED_ON_COMMIT = "idRequiredOnCommit";
    protected static final String PROJECT_ID_KEY = "projectId";
    protected static final String PROJECT_PATH_KEY = "projectPath";

    protected final TeamForgeRepoMetaData metaData;

    /**
     * Load the teamforge-repo.metadata file for the specified project.
     *
     * @param accessor the teamforge-repo.metadata accessor
     * @return the teamforge-repo.metadata, as parsed from the meta branch of the current Git repository.
     * @throws java.io.IOException Thrown if there was a problem reading on accessor stream
     * @throws ConfigInvalidException Thrown if configuration in not readable
     */
    static TeamForgeRepoMetaDataReader read(
            TeamForgeRepoMetaDataAccessor accessor) throws IOException,
            ConfigInvalidException {
        TeamForgeRepoMetaDataReader r =
                new TeamForgeRepoMetaDataReader(
                        accessor.getTeamForgeMetaData());
        r.load(accessor);
        return r;
    }

    protected TeamForgeRepoMetaDataReader(TeamForgeMetaData metaData) {
        // The cast throws ClassCastException for any other TeamForgeMetaData subtype. read always
        // passes the accessor's TeamForgeRepoMetaData.
        this.metaData = (TeamForgeRepoMetaData) metaData;
    }

    /**
     * This is the same ref and file as the project metadata reader. Both use the [metadata]
     * section, with different keys.
     */
    protected String getRefName() {
        return "refs/meta/teamforge";
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        Config projectConfig = readConfig("teamforge-repo.metadata");

        // Each missing string key leaves its field null, and getString takes no default.
        metaData.setRepoId(projectConfig.getString("metadata", null, REPO_ID_KEY));
        metaData.setPath(projectConfig.getString("metadata", null, REPO_PATH));
        metaData.setTitle(projectConfig.getString("metadata", null, REPO_TITLE));
        metaData.setDirectory(projectConfig.getString("metadata", null, REPO_DIR));
        // This getBoolean overload takes no subsection. A missing key yields false.
        metaData.setIdRequiredOnCommit(projectConfig.getBoolean("metadata", REPO_ID_REQUIRED_ON_COMMIT, false));
        metaData.setProjectId(projectConfig.getString("metadata", null, PROJECT_ID_KEY));
        metaData.setProjectPath(projectConfig.getString("metadata", null, PROJECT_PATH_KEY));
    }

    @Override
    protected boolean onSave(CommitBuilder commit)
            throws IOException, ConfigInvalidException {
        // Saving through this class always fails, because no writer subclass overrides onSave for
        // repository metadata.
        throw new UnsupportedOperationException("teamforge-repo.metadata is read only! Only TeamForge Sync plugin can modify those data.");
    }
}
