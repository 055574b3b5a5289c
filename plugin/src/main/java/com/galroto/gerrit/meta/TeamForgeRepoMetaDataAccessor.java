package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Repository;

/**
 * Class responsible for accessing teamforge-repo.metadata file.
 */
class TeamForgeRepoMetaDataAccessor extends TeamForgeMetaDataAccessor<TeamForgeRepoMetaData> {

    /**
     * Accessor responsible for accessing teamforge-repo.metadata file.
     *
     * @param gitRefUpdated teamforge-repo.metadata updating events
     * @param projectName   the project containing the metadata.
     * @param db            the repository holding the metadata.
     * @param tfMetaData    representation of teamforge-repo.metadata file
     */
    @Inject
    protected TeamForgeRepoMetaDataAccessor(GitReferenceUpdated gitRefUpdated,
                                            @Assisted Project.NameKey projectName,
                                            @Assisted Repository db,
                                            @Assisted TeamForgeRepoMetaData tfMetaData) {
        // Adds nothing to the base accessor; the subclass only fixes the metadata type.
        super(gitRefUpdated, projectName, db, tfMetaData);
    }

    /**
     * The type parameters tie the factory to TeamForgeRepoMetaData, so the reader gets this
     * accessor type.
     */
    interface InternalFactory extends
            TeamForgeMetaDataAccessor.InternalFactory<TeamForgeRepoMetaData, TeamForgeRepoMetaDataAccessor> {

    }
}
