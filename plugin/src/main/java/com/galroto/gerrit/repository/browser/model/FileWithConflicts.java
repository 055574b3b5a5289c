/*
 * Extends File with a conflicted flag and the conflict text. propOrder names only these two
 * properties; inherited ones are mapped by File.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"conflicted", "conflictContent"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class FileWithConflicts extends File {

    // A primitive, so it defaults to false and is always serialized, even when never set; NON_NULL
    // cannot drop it.
    private boolean conflicted;

    // May stay null, in which case JSON output leaves it out.
    private String conflictContent;

    public FileWithConflicts() {
    }

    public boolean isConflicted() {
        return conflicted;
    }

    public void setConflicted(boolean conflicted) {
        this.conflicted = conflicted;
    }

    public String getConflictContent() {
        return conflictContent;
    }

    public void setConflictContent(String conflictContent) {
        this.conflictContent = conflictContent;
    }
}
