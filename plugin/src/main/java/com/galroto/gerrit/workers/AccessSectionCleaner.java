/*
 * Strips a deleted project of all access rights and hides it. clean removes every access section
 * from the project's configuration and sets the project state to HIDDEN. When hierarchy sync is on
 * and the project is a parent, it also clears that project's parent. It then saves everything in
 * one meta-data update. Save failures are logged rather than thrown, so callers get no signal that
 * the cleanup failed.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.providers.MetaDataUpdateProvider;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all access sections from a project configuration and sets the project state to hidden.
 */
@Singleton
public class AccessSectionCleaner {

    private final static Logger LOG = LoggerFactory.getLogger(AccessSectionCleaner.class);

    /**
     * Commit message recorded on the meta-data update that saves the cleaned configuration.
     */
    private final static String PROJECT_DELETE_MSG =
            "Remove all access rights because project does not exist in TeamForge";

    private final RepositoryConfigSaver configSaver;
    private final MetaDataUpdateProvider metaDataUpdateProvider;
    private final IsParentProject isParentProject;
    /**
     * Bound to the TeamForgeSyncProjectHierarchy setting; when false, parent links are left
     * untouched.
     */
    private final boolean syncProjectsHierarchy;

    @Inject
    AccessSectionCleaner(RepositoryConfigSaver configSaver, MetaDataUpdateProvider metaDataUpdateProvider,
                         IsParentProject isParentProject,
                         @TeamForgeSyncProjectHierarchy boolean syncProjectsHierarchy) {
        this.configSaver = configSaver;
        this.metaDataUpdateProvider = metaDataUpdateProvider;
        this.isParentProject = isParentProject;
        this.syncProjectsHierarchy = syncProjectsHierarchy;
    }

    /**
     * Removes access sections from meta-data/config configuration and sets project
     * state to {@link com.google.gerrit.extensions.client.ProjectState#HIDDEN}.
     * This prevents all users to access deleted project and its meta-data.
     *
     * @param projectState - Deleted project state.
     */
    public void clean(ProjectState projectState) {
        // Sections are removed from the project state's own configuration object, and that same
        // object is passed on for saving.
        ProjectConfig config = projectState.getConfig();
        Collection<AccessSection> currentSections = config.getAccessSections();
        for (AccessSection section : currentSections) {
            config.remove(section);
        }

        Project project = projectState.getProject();
        project.setState(com.google.gerrit.extensions.client.ProjectState.HIDDEN);
        Project.NameKey removed = project.getNameKey();
        // Runs before saveChanges so that a cleared parent is written in the same update as the
        // removed sections.
        handleRemovedParentProject(removed, config);
        try {
            saveChanges(removed, config);
        } catch (IOException e) {
            logError(removed, e);
        } catch (RepositoryConfigSaver.LockFailureException e) {
            logError(removed, e);
        }
    }

    private void logError(final Project.NameKey removed, Exception e) {
        String msg = String.format("Cannot remove access sections from project %s.", removed.get());
        LOG.error(msg, e);
    }

    private void handleRemovedParentProject(Project.NameKey name, ProjectConfig config) {
        if (!syncProjectsHierarchy) {
            return;
        }

        if (isParentProject.test(name)) {
            // The cast picks the String overload of setParentName for the null argument, which
            // clears the parent.
            config.getProject().setParentName((String) null);
        }
    }

    private void saveChanges(Project.NameKey removed, ProjectConfig config)
            throws IOException, RepositoryConfigSaver.LockFailureException {
        MetaDataUpdate update = metaDataUpdateProvider.get(removed,
                PROJECT_DELETE_MSG);
        // The project handed to the saver comes from the configuration, not from
        // projectState.getProject().
        configSaver.save(update, config, config.getProject());
    }
}
