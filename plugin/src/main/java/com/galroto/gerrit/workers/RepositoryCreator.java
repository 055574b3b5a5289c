/*
 * Creates a project for a TeamForge repository if none exists under that name, then stores the
 * TeamForge repository data in the new project's metadata. Existing projects are detected through
 * the project cache and skipped. Creation happens only when the repository's system id equals the
 * injected external system id. Creation errors are logged rather than thrown, and an "already
 * exists" conflict is treated as a harmless outcome.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataSaver;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.CreateProjectArgs;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RepositoryCreator {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryCreator.class);

    private final String systemId;

    private final ProjectCache projectCache;
    private final RepoNameCache repoNameCache;
    private final TeamForgeProjectCache tfProjectCache;
    private final TeamForgeRepoMetaDataSaver metaDataSaver;
    private final Provider<IntegrationUserPerformCreateProject> createProject;
    private final ParentRepositoryControlProvider parentRepoProvider;

    @Inject
    RepositoryCreator(ProjectCache projectCache,
                      RepoNameCache repoNameCache,
                      TeamForgeProjectCache tfProjectCache,
                      TeamForgeRepoMetaDataSaver metaDataSaver,
                      ParentRepositoryControlProvider parentRepoProvider,
                      Provider<IntegrationUserPerformCreateProject> createProject,
                      @TeamForgeExternalSystemId String systemId) {
        this.tfProjectCache = tfProjectCache;
        this.systemId = systemId;
        this.projectCache = projectCache;
        this.createProject = createProject;
        this.repoNameCache = repoNameCache;
        this.metaDataSaver = metaDataSaver;
        this.parentRepoProvider = parentRepoProvider;
    }

    public void create(String repoName, RepositoryData repoData) {
        String repoId = repoData.getId();
        if (projectExists(repoName)) {
            LOG.debug("Repository {} (TF: {}) already exists", repoName, repoId);
            return;
        }
        // The id-to-name mapping is cached before any creation attempt. It therefore stays even
        // when creation is skipped or fails.
        repoNameCache.add(repoId, repoName);
        String projectId = repoData.getProjectId();
        ProjectControl parent = parentRepoProvider.get(repoData);
        CreateProjectArgs args = getCreateProjectArgs(repoName, repoData, parent);
        // Null args mean the repository belongs to another system, so nothing is created and
        // nothing is logged.
        if (args != null) {
            try {
                createProject.get().createProject(args);
                // Metadata is stored only after creation succeeds. When the TeamForge project path
                // is unknown, `orNull` passes null.
                metaDataSaver.storeRepoIdInMetaData(repoName, repoData, tfProjectCache.getProjectPath(projectId).orNull());
            } catch (BadRequestException | ResourceConflictException | IOException | ConfigInvalidException e) {
                String exceptionMsg = e.getMessage();
                // The match is exact against the formatted message. For a repository "team/app"
                // the message must be exactly `project "team/app" exists`. This covers a project
                // created by someone else after the cache check above.
                if (getRepoExistsMsg(repoName).equals(exceptionMsg)) {
                    LOG.debug("Repository {} already exists.", repoName);
                    return;
                }
                String msg = String.format("Repository creation failed for project %s (TF: %s)",
                        repoName, repoId);
                // Other failures end here. The caller gets no exception or return value to tell it
                // that creation did not happen.
                LOG.error(msg, e);
                return;
            }
            LOG.info("Repository {} (TF: {}) created", repoName, repoId);
        }
    }

    private boolean projectExists(String repoName){
        return projectCache.get(new Project.NameKey(repoName)) != null;
    }

    private CreateProjectArgs getCreateProjectArgs(String repoName, RepositoryData repoData, ProjectControl parent) {
        CreateProjectArgs args = new CreateProjectArgs();
        // Because the comparison calls `equals` on the injected id, a null system id on the
        // repository data simply yields no creation.
        if (repoData != null && systemId.equals(repoData.getSystemId())) {
            args.newParent = parent;
            // Together with the single `refs/heads/master` branch below, this gives the new
            // project an initial empty commit on master.
            args.createEmptyCommit = true;
            args.projectDescription = repoData.getDescription();
            args.submitType = null;
            args.setProjectName(repoName);
            args.branch = Collections.singletonList("refs/heads/master");
            // No owner groups are assigned at creation.
            args.ownerIds = Collections.emptyList();
            return args;
        } else {
            return null;
        }
    }

    static String getRepoExistsMsg(String repoName) {
        return String.format("project \"%s\" exists", repoName);
    }
    
}
