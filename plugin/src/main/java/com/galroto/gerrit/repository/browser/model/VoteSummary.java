/*
 * One total per category, tagged "vote_summary". value is an int rather than the short that Vote
 * uses, and an unset value reads 0 and is always written.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"category", "value", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class VoteSummary {

    private String category;

    private int value;

    private String _type;

    public static final String TYPE = "vote_summary";

    public VoteSummary() {
        this.set_type(TYPE);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
