/*
 * Records one voter's value in one category, tagged "vote". value is a primitive short, so a vote
 * never set reads 0 and is written as 0, unlike VotePostEntity, where an absent value stays null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"voter", "category", "value", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Vote {

    // A null voter is omitted; a set one is written as a whole nested Person.
    private Person voter;

    private String category;

    private short value;

    private String _type;

    public static final String TYPE = "vote";

    public Vote() {
        this.set_type(TYPE);
    }

    public Person getVoter() {
        return voter;
    }

    public void setVoter(Person voter) {
        this.voter = voter;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
