/*
 * Resolves a Gerrit project, given by name or by a repo id mapped through RepoNameCache, to its
 * chain of ancestor projects. The result is ordered from the nearest parent upward and does not
 * include the project itself.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.RepoNameCache;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Singleton
public class ProjectHierarchyProvider {

    private final ProjectCache projectCache;
    private final RepoNameCache repoNameCache;

    @Inject
    ProjectHierarchyProvider(ProjectCache projectCache,
            RepoNameCache repoNameCache) {
        this.projectCache = projectCache;
        this.repoNameCache = repoNameCache;
    }

    /**
     * An unknown repo id gives an empty list, as does a project that ProjectCache does not know.
     */
    public List<Project.NameKey> getByRepoId(String repoId) {
        Optional<String> repoName = repoNameCache.get(repoId);
        if (!repoName.isPresent()) {
            return Collections.emptyList();
        }

        return get(repoName.get());
    }

    public List<Project.NameKey> get(String repoName) {
        Project.NameKey projectName = new Project.NameKey(repoName);
        List<Project.NameKey> hierarchy = new ArrayList<>();
        ProjectState projectState = projectCache.get(projectName);
        if (projectState == null) {
            return Collections.emptyList();
        }
        Project proj = projectState.getProject();
        // Follows parent links through ProjectCache until a project has no parent. For example, if
        // a's parent is b and b's parent is c, calling get("a") returns [b, c].
        while (proj != null && proj.getParent() != null) {
            hierarchy.add(proj.getParent());
            proj = projectCache.get(proj.getParent()).getProject();
        }
        return hierarchy;
    }
}
