/*
 * Wraps a RepositorySoapDO as a read-only view whose getters forward to the wrapped object. The
 * constructor is package-private, so only classes in this package create instances.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;
import com.google.common.base.Strings;

public class RepositoryDO {

    private final RepositorySoapDO obj;

    RepositoryDO(RepositorySoapDO obj) {
        this.obj = obj;
    }

    public String getId() {
        return obj.getId();
    }

    public String getSystemId() {
        return obj.getSystemId();
    }

    public String getProjectId() {
        return obj.getProjectId();
    }

    public String getDescription() {
        // Only the description is normalized: null becomes an empty string, while the other
        // getters pass nulls through unchanged.
        return Strings.nullToEmpty(obj.getDescription());
    }

    public String getRepositoryDirectory() {
        return obj.getRepositoryDirectory();
    }

    public String getPath() {
        return obj.getPath();
    }

    public String getTitle() {
        return obj.getTitle();
    }

    public boolean getIdRequiredOnCommit() {
        return obj.getIdRequiredOnCommit();
    }
}
