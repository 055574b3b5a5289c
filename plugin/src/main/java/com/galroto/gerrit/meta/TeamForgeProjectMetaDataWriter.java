package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * Writer class used to update teamforge-repo.metadata file.
 */
@Singleton
public class TeamForgeProjectMetaDataWriter extends TeamForgeProjectMetaDataReader {

    /**
     * Load the teamforge-repo.metadata file for the specified project.
     *
     * @param accessor the mapping updater
     * @return the teamforge-repo.metadata, as parsed from the meta branch of the current Git repository.
     * @throws java.io.IOException
     * @throws org.eclipse.jgit.errors.ConfigInvalidException
     */
    public static TeamForgeProjectMetaDataWriter read(
            TeamForgeProjectMetaDataUpdater accessor) throws IOException,
            ConfigInvalidException {
        TeamForgeProjectMetaDataWriter r =
                new TeamForgeProjectMetaDataWriter(
                        accessor.getTeamForgeMetaData());
        r.load(accessor);
        return r;
    }

    protected TeamForgeProjectMetaDataWriter(TeamForgeProjectMetaData metaData) {
        super(metaData);
    }

    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException,
            ConfigInvalidException {
        // The default applies only when the caller left no message. The saver always sets its own
        // message.
        if (Strings.isNullOrEmpty(commit.getMessage())) {
            commit.setMessage("Updated configuration from TeamForge");
        }

        // The existing file is read again so other keys and sections are kept. Only
        // projectLinkedAppId is replaced.
        Config projectConfig = readConfig("teamforge-repo.metadata");

        set(projectConfig, "metadata", null, PROJECT_LINKEDAPP_ID_KEY, metaData.getProjectLinkedAppId());
        saveConfig("teamforge-repo.metadata", projectConfig);

        // Returning true lets the base class create the commit.
        return true;
    }
}
