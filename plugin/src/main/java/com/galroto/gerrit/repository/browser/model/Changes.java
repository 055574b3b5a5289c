/*
 * Wraps a list of changes, optionally tagged with a username, as a collection; the constructor
 * sets _type to the collection tag, and a null username, list or links object is left out of the
 * output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"username", "changes", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Changes {

    private String username;

    private List<Change> changes;

    private String _type;

    private Links _links;

    // The same tag string Contributors uses, so _type alone does not tell the two collections
    // apart.
    public static final String TYPE = "collection";

    public Changes() {
        this.set_type(TYPE);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<Change> getChanges() {
        return changes;
    }

    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public Links get_links() {
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
