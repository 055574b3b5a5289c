/*
 * Describes a patch set: a number, a revision string, draft and current flags, a created string,
 * an uploader Person and the type tag "patch_set". The number and both flags are primitives, so
 * they are always serialized and read 0 and false when never set. Revision, created and uploader
 * are omitted while null. The uploader is a nested Person that carries its own "person" tag.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"number", "revision", "draft", "current", "created", "uploader", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class PatchSet {

    // Unset and 0 look the same, so a PatchSet whose number was never set reports 0.
    private int number;

    private String revision;

    private boolean draft;

    private boolean current;

    // Kept as a plain string; no date parsing or format check happens here.
    private String created;

    // Stored by reference, so changes to a Person shared with other objects show here too.
    private Person uploader;

    private String _type;

    public static final String TYPE = "patch_set";

    public PatchSet() {
        this.set_type(TYPE);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Person getUploader() {
        return uploader;
    }

    public void setUploader(Person uploader) {
        this.uploader = uploader;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
