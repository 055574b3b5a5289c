/*
 * Lists the entries of one tree as TreeNode items under the tree's sha, tagged "tree" and carrying
 * links. The entry list is kept by reference, and its order is whatever the caller supplies.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"sha", "tree", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Tree {

    private String sha;

    private List<TreeNode> tree;

    private String _type;

    private Links _links;

    public static final String TYPE = "tree";

    public Tree() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public List<TreeNode> getTree() {
        return tree;
    }

    public void setTree(List<TreeNode> tree) {
        this.tree = tree;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        // Serialization reads this getter, so a Links object is always present in output, even
        // when nothing was added to it.
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
