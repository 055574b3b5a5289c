/*
 * Ensures that the fixed "TF-Projects" project exists and returns its ProjectState. get looks the
 * project up in Gerrit's ProjectCache. On a miss it creates the project through
 * IntegrationUserPerformCreateProject, as a permissions-only project with an empty initial commit
 * and a description naming the configured URL and external system id, and then reads the cache
 * again. The method is synchronized, so callers of this singleton never run the check-and-create
 * sequence at the same time.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.CreateProjectArgs;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.errors.ConfigInvalidException;

@Singleton
public class TeamForgeManagedProjectsEnsurer {

    /**
     * The single fixed project name, used both for the cache lookup and as the name of the created
     * project.
     */
    public static final Project.NameKey NAME_KEY = new Project.NameKey("TF-Projects");

    private final Provider<IntegrationUserPerformCreateProject> createProject;
    private final ProjectCache projectCache;
    private final String tfUrl;
    private final String tfExternalSystemId;

    @Inject
    TeamForgeManagedProjectsEnsurer(ProjectCache projectCache,
                                    Provider<IntegrationUserPerformCreateProject> createProject,
                                    @TeamForgeUrl String tfUrl,
                                    @TeamForgeExternalSystemId String tfExternalSystemId) {

        this.projectCache = projectCache;
        this.createProject = createProject;
        this.tfUrl = tfUrl;
        this.tfExternalSystemId = tfExternalSystemId;
    }

    /**
     * Because the method is synchronized, a second caller waits for the first and then finds the
     * created project in the cache instead of creating it again.
     */
    public synchronized ProjectState get() {
        ProjectState projectState = projectCache.get(NAME_KEY);
        if (projectState == null) {
            try {
                createProject.get().createProject(getCreateProjectArgs());
            } catch (BadRequestException | ResourceConflictException | IOException | ConfigInvalidException e) {
                String msg = String.format("Cannot create %s", NAME_KEY.get());
                // All four checked creation failures are wrapped in an unchecked exception, so
                // callers of get never see them as checked.
                throw new RuntimeException(msg, e);
            }

            // The returned state is whatever this second cache lookup yields; no further check is
            // made on it.
            projectState = projectCache.get(NAME_KEY);
        }
        return projectState;
    }

    private CreateProjectArgs getCreateProjectArgs() {
        CreateProjectArgs args = new CreateProjectArgs();
        // permissionsOnly makes the new project a holder of access rights that other projects
        // inherit, rather than one meant for code.
        args.permissionsOnly = true;
        args.createEmptyCommit = true;
        args.setProjectName(NAME_KEY.get());
        args.projectDescription = String.format("Rights inherited by projects managed by TeamForge at %s, " +
                                                "with External System Id: %s",
                                                tfUrl, tfExternalSystemId);
        // No owner groups are set on the created project.
        args.ownerIds = Collections.emptyList();
        return args;
    }
}
