/*
 * Resolves the ProjectControl for a repository's parent project. The parent Project comes from
 * ParentRepositoryProvider. If Gerrit has no such project, the error is logged and control for
 * TeamForgeManagedProjectsEnsurer.NAME_KEY is returned instead. If that fallback project is
 * missing too, a RuntimeException is thrown with the same message.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.RepositoryData;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ParentRepositoryControlProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ParentRepositoryControlProvider.class);

    private final ProjectControl.Factory projControlFacotry;
    private final ParentRepositoryProvider parentRepoCreator;

    @Inject
    ParentRepositoryControlProvider(ParentRepositoryProvider parentRepoCreator,
                                    ProjectControl.Factory projControlFactory) {
        this.parentRepoCreator = parentRepoCreator;
        this.projControlFacotry = projControlFactory;
    }

    public ProjectControl get(RepositoryData repoData) {
        Project parentRepo = parentRepoCreator.get(repoData);
        Project.NameKey nameKey = parentRepo.getNameKey();
        try {
            return projControlFacotry.controlFor(nameKey);
        } catch (NoSuchProjectException e) {
            logException(nameKey, e);

            // Falls back instead of failing, so the caller still gets a control object.
            return getControlForAllProjects();
        }
    }

    /**
     * There is no further fallback here: a missing project ends in an unchecked exception carrying
     * the logged message as its cause text.
     */
    private ProjectControl getControlForAllProjects() {
        Project.NameKey nameKey = TeamForgeManagedProjectsEnsurer.NAME_KEY;
        try {
            return projControlFacotry.controlFor(nameKey);
        } catch (NoSuchProjectException e) {
            String msg = logException(nameKey, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Builds the message once and returns it, so the log entry and any thrown exception carry the
     * same text.
     */
    private String logException(Project.NameKey nameKey, NoSuchProjectException e) {
        String msg = String.format("Cannot get control for project: %s", nameKey.get());
        LOG.error(msg, e);
        return msg;
    }
}
