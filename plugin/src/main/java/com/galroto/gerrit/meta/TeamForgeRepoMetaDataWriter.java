/*
 * Serializes repository metadata into the teamforge-repo.metadata config file when saved, after
 * read has built the writer around an updater's metadata holder and loaded it.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

@Singleton
public class TeamForgeRepoMetaDataWriter extends TeamForgeRepoMetaDataReader {
    /**
     * The writer shares the updater's holder, so values set through
     * accesser.getTeamForgeMetaData() after this returns are what onSave writes.
     */
    public static TeamForgeRepoMetaDataWriter read(final TeamForgeRepoMetaDataUpdater accesser)
            throws IOException, ConfigInvalidException {
        TeamForgeRepoMetaDataWriter r = new TeamForgeRepoMetaDataWriter(accesser.getTeamForgeMetaData());
        r.load(accesser);
        return r;
    }

    protected TeamForgeRepoMetaDataWriter(TeamForgeRepoMetaData metaData) {
        super(metaData);
    }

    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
        // A default commit message is filled in only when the caller left it null or empty.
        if (Strings.isNullOrEmpty(commit.getMessage())) {
            commit.setMessage("Updated configuration from TeamForge");
        }

        // Starts from the current file contents, so entries not touched below are kept; all seven
        // keys go under section metadata with no subsection.
        Config config = readConfig("teamforge-repo.metadata");
        set(config, "metadata", null, "repoId", metaData.getRepoId());
        set(config, "metadata", null, "repoPath", metaData.getPath());
        set(config, "metadata", null, "repoTitle", metaData.getTitle());
        set(config, "metadata", null, "repoDirectory", metaData.getDirectory());
        set(config, "metadata", null, "idRequiredOnCommit", metaData.getIdRequiredOnCommit());
        set(config, "metadata", null, "projectId", metaData.getProjectId());
        set(config, "metadata", null, "projectPath", metaData.getProjectPath());
        saveConfig("teamforge-repo.metadata", config);
        return true;
    }
}
