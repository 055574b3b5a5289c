/*
 * Holds a sha, a noteOnSha and a data string, tagged "note" by the constructor. The three content
 * fields start null and are omitted from JSON until set, while _type is always present.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"sha", "noteOnSha", "data", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Note {

    private String sha;

    private String noteOnSha;

    private String data;

    private String _type;

    // Copied into _type at construction. set_type can replace it because the field is not final.
    public static final String TYPE = "note";

    public Note() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getNoteOnSha() {
        return noteOnSha;
    }

    public void setNoteOnSha(String noteOnSha) {
        this.noteOnSha = noteOnSha;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
