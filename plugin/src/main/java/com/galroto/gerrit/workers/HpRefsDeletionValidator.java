/*
 * Decides whether a user may delete a history-protection backup ref. Server administrators always
 * may; others must own the project and hold this plugin's delete capability, and a project the
 * cache cannot find is denied.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles authorization on refs/delete/* and refs/rewrite/* refs - deletion
 */
@Singleton
public class HpRefsDeletionValidator {
    private static final Logger LOG = LoggerFactory.getLogger(HpRefsDeletionValidator.class);

    private final ProjectCache projectCache;
    private final String capabilityName;

    @Inject
    HpRefsDeletionValidator(ProjectCache projectCache,
                                   @PluginName String pluginName) {
        this.projectCache = projectCache;
        // Plugin capabilities are checked under a name prefixed with the plugin name; plugin "hp"
        // gives "hp-deleteHistoryProtectionRefs".
        capabilityName = String.format("%s-%s", pluginName, "deleteHistoryProtectionRefs");
    }

    public boolean validate(CurrentUser user, Project.NameKey projectName) {
        //admin is allowed to do everything
        if (user.getCapabilities().canAdministrateServer()) {
            return true;
        }
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {} - delete permission check", projectName.get());
            return false;
        }
        // Both conditions are required, so project ownership alone does not allow deletion.
        return state.controlFor(user).isOwner() && user.getCapabilities().canPerform(capabilityName);
    }

}
