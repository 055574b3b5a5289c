/*
 * Wraps a list of Reference items tagged "collection"; the list is stored as given, not copied,
 * and a null list is left out of JSON while _type stays unless cleared.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"refs", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class References {

    private List<Reference> refs;

    private String _type;

    public static final String TYPE = "collection";

    public References() {
        this.set_type(TYPE);
    }

    public List<Reference> getRefs() {
        return refs;
    }

    public void setRefs(List<Reference> refs) {
        this.refs = refs;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
