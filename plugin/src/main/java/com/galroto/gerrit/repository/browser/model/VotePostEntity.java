/*
 * Carries a category and a value with no _type tag. value is a Short, so input that leaves it out
 * deserializes as null and can be told apart from an explicit 0.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"category", "value"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class VotePostEntity {

    private String category;

    private Short value;

    public VotePostEntity() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Short getValue() {
        return value;
    }

    public void setValue(Short value) {
        this.value = value;
    }
}
