/*
 * Collection wrapper tagged "collection" whose reviewers list holds Person entries rather than
 * Reviewer beans. The list is kept by reference, so later changes by the caller show in output,
 * and a null list is left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"reviewers", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Reviewers {

    private List<Person> reviewers;

    private String _type;

    public static final String TYPE = "collection";

    public Reviewers() {
        this.set_type(TYPE);
    }

    public List<Person> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<Person> reviewers) {
        this.reviewers = reviewers;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
