package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Repository;

/**
 * Accessor responsible for saving teamforge-repo.metadata file changes.
 */
class TeamForgeProjectMetaDataUpdater extends TeamForgeMetaDataUpdater<TeamForgeProjectMetaData> {
    /**
     * Accessor responsible for saving teamforge-repo.metadata file changes.
     *
     * @param gitRefUpdated teamforge-repo.metadata updating events
     * @param projectName   the project containing the metadata.
     * @param db            the repository holding the metadata.
     * @param tfMetaData    representation of teamforge-repo.metadata file
     */
    @Inject
    TeamForgeProjectMetaDataUpdater(GitReferenceUpdated gitRefUpdated,
                                    @Assisted Project.NameKey projectName,
                                    @Assisted Repository db,
                                    @Assisted TeamForgeProjectMetaData tfMetaData) {
        // Adds nothing to the base updater; the subclass only fixes the metadata type.
        super(gitRefUpdated, projectName, db, tfMetaData);
    }

    /**
     * Assisted factory: the name, repository and metadata are supplied per call, and
     * GitReferenceUpdated is injected. The saver passes a TeamForgeProjectMetaDataWritable, which
     * is accepted as a TeamForgeProjectMetaData.
     */
    interface InternalFactory extends
            TeamForgeMetaDataUpdater.InternalFactory<TeamForgeProjectMetaData, TeamForgeProjectMetaDataUpdater> {

    }
}
