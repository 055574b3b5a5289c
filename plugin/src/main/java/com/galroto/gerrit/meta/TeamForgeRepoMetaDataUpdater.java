/*
 * Binds the generic metadata updater to repository metadata, so assisted injection can build one
 * per repository from a project name, an open repository and a metadata holder.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Repository;

class TeamForgeRepoMetaDataUpdater extends TeamForgeMetaDataUpdater<TeamForgeRepoMetaData> {
    @Inject
    TeamForgeRepoMetaDataUpdater(GitReferenceUpdated gitRefUpdated,
                                 @Assisted Project.NameKey projectName,
                                 @Assisted Repository db,
                                 @Assisted TeamForgeRepoMetaData tfMetaData) {
        super(gitRefUpdated, projectName, db, tfMetaData);
    }

    /**
     * Factory injected into TeamForgeRepoMetaDataSaver; its create call supplies the three
     * assisted arguments.
     */
    interface InternalFactory extends TeamForgeMetaDataUpdater.InternalFactory<TeamForgeRepoMetaData, TeamForgeRepoMetaDataUpdater> {
    }
}
