/*
 * Creates server-authored MetaDataUpdate objects for a project with the commit message already
 * set, ready to be used for a commit.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

/**
 * A metadata update of a project made by the Gerrit server, with the given commit message.
 */
@Singleton
public class MetaDataUpdateProvider {

    private final MetaDataUpdate.Server serverUpdate;

    @Inject
    MetaDataUpdateProvider(MetaDataUpdate.Server serverUpdate) {
        this.serverUpdate = serverUpdate;
    }

    public MetaDataUpdate get(Project.NameKey project, String message)
            throws RepositoryNotFoundException, IOException {
        // The update is made for the given project; RepositoryNotFoundException reports a project
        // that has no repository.
        MetaDataUpdate update = serverUpdate.create(project);
        update.setMessage(message);
        return update;
    }
}
