/*
 * Commits versioned metadata to a project's repository, allowing only one commit at a time per
 * project name, and turns lock failures into a separate checked exception.
 */
package com.galroto.gerrit.workers;

import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.concurrent.Semaphore;

@Singleton
public class RepositoryConfigSaver {

    /**
     * Wraps an `IOException` whose message marks a lock failure, so callers can handle that case
     * apart from other I/O errors.
     */
    public static class LockFailureException extends Exception {
        public LockFailureException(Exception e) {
            super(e);
        }
    }

    private final ProjectCache projectCache;
    private final SemaphoreProvider semaphoreProvider;

    @Inject
    RepositoryConfigSaver(ProjectCache projectCache, SemaphoreProvider semaphoreProvider) {
        this.projectCache = projectCache;
        this.semaphoreProvider = semaphoreProvider;
    }

    /**
     * Commits while holding a per-project semaphore so commits to one project do not overlap, then
     * evicts the project so later cache reads load the new config. The update is closed afterwards.
     */
    public void save(MetaDataUpdate metaDataUpdate, VersionedMetaData versionedMetaData, Project project)
            throws IOException, LockFailureException {
        String projectName = project.getName();
        Semaphore semaphore = semaphoreProvider.get(projectName);
        // The wait for the project's permit cannot be cut short by a thread interrupt, so `save`
        // always reaches the commit.
        semaphore.acquireUninterruptibly();
        try {
            versionedMetaData.commit(metaDataUpdate);
            // Eviction runs only after a successful commit.
            projectCache.evict(project);
        } catch (IOException e) {
            if (isLockFailure(e)) {
                throw new LockFailureException(e);
            } else {
                throw e;
            }
        } finally {
            semaphore.release();
            // The update is closed even when the commit fails, so a `MetaDataUpdate` can be passed
            // to `save` only once.
            metaDataUpdate.close();
        }
    }

    private static boolean isLockFailure(IOException e) {
        // A null message counts as empty and is therefore not a lock failure. Any message
        // containing "LOCK_FAILURE" anywhere counts as one.
        return Strings.nullToEmpty(e.getMessage()).contains("LOCK_FAILURE");
    }

}
