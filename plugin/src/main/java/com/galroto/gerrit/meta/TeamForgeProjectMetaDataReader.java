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
public class TeamForgeProjectMetaDataReader extends VersionedMetaData {

    protected static final String PROJECT_LINKEDAPP_ID_KEY = "projectLinkedAppId";
    protected final TeamForgeProjectMetaData metaData;

    /**
     * Load the teamforge-repo.metadata file for the specified project.
     *
     * @param accessor the teamforge-repo.metadata accessor
     * @return the teamforge-repo.metadata, as parsed from the meta branch of the current Git repository.
     * @throws java.io.IOException
     * @throws ConfigInvalidException
     */
    static TeamForgeProjectMetaDataReader read(
            TeamForgeProjectMetaDataAccessor accessor) throws IOException,
            ConfigInvalidException {
        TeamForgeProjectMetaDataReader r =
                new TeamForgeProjectMetaDataReader(
                        accessor.getTeamForgeMetaData());
        r.load(accessor);
        return r;
    }

    protected TeamForgeProjectMetaDataReader(TeamForgeProjectMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Must match the ref used by TeamForgeProjectMetaDataWriter, which inherits it, or saved data
     * would not be read back.
     */
    protected String getRefName() {
        return "refs/meta/teamforge";
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        Config projectConfig = readConfig("teamforge-repo.metadata");

        // The key is read from the [metadata] section with no subsection; a missing key leaves the
        // ID null.
        metaData.setProjectLinkedAppId(projectConfig.getString("metadata", null, PROJECT_LINKEDAPP_ID_KEY));
    }

    @Override
    protected boolean onSave(CommitBuilder commit)
            throws IOException, ConfigInvalidException {
        // Saving through this class always fails. Writes go through
        // TeamForgeProjectMetaDataWriter, which overrides onSave.
        throw new UnsupportedOperationException("teamforge-repo.metadata is read only! Only TeamForge Sync plugin can modify those data.");
    }
}
