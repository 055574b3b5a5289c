/*
 * Collection wrapper for a list of contributors; the constructor sets the collection type tag, and
 * the list is stored and returned as given, keeping whatever order the caller sorted it in, and
 * omitted from JSON when null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"contributors", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Contributors {

    private List<Contributor> contributors;

    private String _type;

    public static final String TYPE = "collection";

    public Contributors() {
        this.set_type(TYPE);
    }

    public List<Contributor> getContributors() {
        return contributors;
    }

    public void setContributors(List<Contributor> contributors) {
        this.contributors = contributors;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
