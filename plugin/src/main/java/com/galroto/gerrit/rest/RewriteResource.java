/*
 * Mutable holder of one project's backups and two permission flags. It is built by
 * RewriteControl.fill and returned by GetRewrites as the reply.
 */
package com.galroto.gerrit.rest;

import java.util.Collection;
import java.util.Collections;

/**
 * The backups of one project and what the current user may do with them. Serialized as JSON
 * project_name, backups, can_resurrect and can_delete (read by the web client's
 * RewriteResourceInfo).
 */
public class RewriteResource {
    private final String projectName;
    /**
     * Empty until setBackupRefs is called, so a project with no backups answers an empty
     * collection rather than null.
     */
    private Collection<BackupRef> backups = Collections.emptyList();
    /**
     * Both permission flags default to false and become true only through their setters.
     */
    private boolean canResurrect;
    private boolean canDelete;

    public RewriteResource(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Returns the stored collection itself, typed as an Iterable.
     */
    public Iterable<BackupRef> getBackupRefs() {
        return backups;
    }

    public void setBackupRefs(Collection<BackupRef> backups) {
        this.backups = backups;
    }

    public boolean getCanResurrect() {
        return canResurrect;
    }

    public void setCanResurrect(boolean canResurrect) {
        this.canResurrect = canResurrect;
    }

    public boolean getCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
