/*
 * Cleans up projects that DereplicatedProjectsProvider reports as no longer replicated: each
 * project's cached state goes to AccessSectionCleaner, and then the project is evicted from the
 * project cache.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.workers.AccessSectionCleaner;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RemoveDereplicatedProjects implements Runnable {
    private final DereplicatedProjectsProvider dereplicatedProjectsProvider;
    private final ProjectCache projectCache;
    private final AccessSectionCleaner sectionCleaner;

    @Inject
    RemoveDereplicatedProjects(DereplicatedProjectsProvider dereplicatedProjectsProvider,
                               ProjectCache projectCache,
                               AccessSectionCleaner sectionCleaner) {
        this.dereplicatedProjectsProvider = dereplicatedProjectsProvider;
        this.projectCache = projectCache;
        this.sectionCleaner = sectionCleaner;
    }

    @Override
    public void run() {
        // The provider may return every project, none, or some; an empty result makes run do
        // nothing.
        Iterable<Project.NameKey> dereplicatedProjects = dereplicatedProjectsProvider.get();
        for (Project.NameKey project : dereplicatedProjects) {
            ProjectState projectState = projectCache.get(project);
            // Cleaning comes before eviction, so the cleaner sees the state currently cached, and
            // eviction makes the next access reload the project.
            sectionCleaner.clean(projectState);
            projectCache.evict(project);
        }
    }
}
