/*
 * Holds an oldPath, a newPath and a commit string, nested only. The setters store values as given,
 * with no check that the paths differ or that the commit is set. Null fields are omitted from
 * JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"oldPath", "newPath", "commit"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class PathRename {

    private String oldPath;

    private String newPath;

    private String commit;

    public PathRename() {
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }
}
