/*
 * Describes a tag for output: its name, its own sha, its message, the tagger, and the GitObject it
 * points at, plus links. Values come in through setters and nothing checks them against each
 * other. The constructor stamps _type with "tag".
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"tag", "sha", "message", "tagger", "object", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class TagDetail {

    private String tag;

    // Kept apart from object, which has its own sha, so the two ids can differ.
    private String sha;

    private String message;

    private Person tagger;

    private GitObject object;

    private String _type;

    private Links _links;

    public static final String TYPE = "tag";

    public TagDetail() {
        this.set_type(TYPE);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Person getTagger() {
        return tagger;
    }

    public void setTagger(Person tagger) {
        this.tagger = tagger;
    }

    public GitObject getObject() {
        return object;
    }

    public void setObject(GitObject object) {
        this.object = object;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        // Serialization reads this getter, so a Links object is always written, even if nothing
        // was added to it.
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
