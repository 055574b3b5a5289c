/*
 * Health check, reported as gitrootPermission, that passes when the repository base directory is
 * both readable and writable by the server process.
 */
package com.galroto.gerrit.health;

import com.google.gerrit.server.git.LocalDiskRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.nio.file.Path;

@Singleton
public class GitrootPermissionCheck extends HealthCheck {

    private final Path repositoryRoot;

    @Inject
    GitrootPermissionCheck(LocalDiskRepositoryManager repositoryManager) {
        super("gitrootPermission");
        // Resolved once at construction and reused by every check.
        this.repositoryRoot = repositoryManager.getBasePath(null);
    }

    @Override
    public boolean check() {
        if (this.repositoryRoot == null) {
            return false;
        }
        File repoRoot = this.repositoryRoot.toFile();
        // canRead and canWrite return false for a path that does not exist, so a missing root also
        // fails.
        return repoRoot.canWrite() && repoRoot.canRead();
    }

}
