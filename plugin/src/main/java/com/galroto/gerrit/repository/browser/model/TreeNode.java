/*
 * Describes one entry of a tree by path, kind, size, mode and sha, plus links. All values, size
 * included, are held as strings exactly as the caller formats them, and nothing here parses or
 * checks them. Unset values are omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"path", "type", "size", "mode", "sha", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class TreeNode {

    private String path;

    private String type;

    // A String rather than a number, so an entry without a size can leave it null and have it
    // omitted.
    private String size;

    private String mode;

    private String sha;

    private Links _links;

    public TreeNode() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
