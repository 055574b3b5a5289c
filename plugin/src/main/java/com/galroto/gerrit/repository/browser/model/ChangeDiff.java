/*
 * Serializable wrapper around a list of DiffLines, tagged with type "collection"; because of
 * NON_NULL, diffs is left out of the output until it is set.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "diffs", "_type" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ChangeDiff {

    private List<DiffLines> diffs;
    private String _type;

    public static final String TYPE = "collection";

    public ChangeDiff() {
        this.set_type(TYPE);
    }

    public List<DiffLines> getDiffs() {
        return diffs;
    }

    // Stores the caller's list by reference.
    public void setDiffs(List<DiffLines> diffs) {
        this.diffs = diffs;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
