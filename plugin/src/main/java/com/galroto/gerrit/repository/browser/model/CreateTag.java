/*
 * Request body for tag creation holding a revision, a message and notes, all plain strings kept as
 * given; any left null are dropped from the JSON output, and the XML order is revision, message,
 * notes.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"revision", "message", "notes"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CreateTag {

    private String revision;

    private String message;

    private String notes;

    public CreateTag() {
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
