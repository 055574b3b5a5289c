/*
 * Collection tagged "collection" holding Version items in the order given, plus links. The list is
 * kept by reference, and a null list is omitted.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"items", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Versions {

    private List<Version> items;

    private String _type;

    private Links _links;

    public static final String TYPE = "collection";

    public Versions() {
        this.set_type(TYPE);
    }

    public List<Version> getItems() {
        return items;
    }

    public void setItems(List<Version> items) {
        this.items = items;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        // Because serialization goes through this getter, a links object is written even when no
        // link was added.
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
