/*
 * Describes a git object by sha and type strings plus a Links block. get_links builds the Links on
 * demand, so callers can chain get_links().setSelf(...) without a null check.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"sha", "type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class GitObject {

    private String sha;

    private String type;

    private Links _links;

    public GitObject() {
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        // Serializers read this getter, so they never see null here. Output therefore carries an
        // empty _links object even when no link was set.
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    // Passing null clears the block, but the next get_links call creates a fresh empty one.
    public void set_links(Links _links) {
        this._links = _links;
    }
}
