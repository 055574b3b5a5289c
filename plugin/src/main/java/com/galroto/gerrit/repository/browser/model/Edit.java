/*
 * Describes an edit for JSON or XML output: the user, the edit commit, its subject and
 * description, the patch set it is based on, and its ref. The constructor presets _type to "edit".
 * Callers fill the rest through setters, and any field left null is dropped from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement() @XmlType(propOrder = {"user", "editCommit", "subject", "description", "basePatchSet",
        "ref", "_type"}) @JsonInclude(JsonInclude.Include.NON_NULL) public class Edit {

    private Person user;
    // editCommit and ref are plain strings, so nothing here checks that they name a real commit or
    // ref; the caller supplies them already formatted.
    private String editCommit;
    private String subject;
    private String description;
    private PatchSet basePatchSet;
    private String ref;

    private String _type;
    public static final String TYPE = "edit";

    public Edit() {
        this.set_type(TYPE);
    }

    public Person getUser() {
        return user;
    }

    public void setUser(Person user) {
        this.user = user;
    }

    public String getEditCommit() {
        return editCommit;
    }

    public void setEditCommit(String editCommit) {
        this.editCommit = editCommit;
    }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PatchSet getBasePatchSet() {
        return basePatchSet;
    }

    public void setBasePatchSet(PatchSet basePatchSet) {
        this.basePatchSet = basePatchSet;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
