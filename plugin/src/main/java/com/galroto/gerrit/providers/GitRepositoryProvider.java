/*
 * Wraps GitRepositoryManager so callers get an Optional instead of handling IOException. A
 * repository that fails to open leaves only a debug log entry.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a project's Git repository; the caller closes it. Absent when it cannot be opened.
 */
@Singleton
public class GitRepositoryProvider {
    private static final Logger LOG = LoggerFactory.getLogger(GitRepositoryProvider.class);

    private final GitRepositoryManager repoManager;

    @Inject
    GitRepositoryProvider(GitRepositoryManager repoManager) {
        this.repoManager = repoManager;
    }

    public Optional<Repository> getRepository(Project.NameKey project) {
        try {
            // The opened Repository is handed over unchanged inside the Optional, and with it the
            // duty to close it.
            return Optional.of(repoManager.openRepository(project));
        } catch (IOException e) {
            // Logged at debug only, so a missing repository leaves no trace at default log levels.
            LOG.debug("Cannot open repository {}", project.get(), e);
            return Optional.absent();
        }
    }

    /**
     * Convenience overload that wraps the name in a NameKey and behaves the same way on
     * IOException.
     */
    public Optional<Repository> getRepository(String project) {
        return getRepository(new Project.NameKey(project));
    }
}
