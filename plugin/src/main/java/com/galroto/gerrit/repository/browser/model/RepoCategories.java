/*
 * Wraps a list of repository categories for JSON or XML output, with _type preset to "collection"
 * by the constructor.
 */
package com.galroto.gerrit.repository.browser.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement @XmlType(propOrder = { "categories", "_type" }) public class RepoCategories {

    // There is no JsonInclude annotation on this class, so a null categories list is written to
    // JSON as null rather than omitted.
    private List<RepoCategory> categories;
    private String _type;
    public static final String TYPE = "collection";

    public RepoCategories() {
        this.set_type(TYPE);
    }

    public List<RepoCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<RepoCategory> categories) {
        this.categories = categories;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

}
