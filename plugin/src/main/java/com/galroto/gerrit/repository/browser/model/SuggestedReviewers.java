/*
 * Collection wrapper tagged "collection" around SuggestedReviewer items, each with its own
 * "suggested_reviewer" tag. The list is stored by reference, so later changes by the caller show
 * in output, and a null list is omitted.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"suggestedReviewers", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class SuggestedReviewers {

    private List<SuggestedReviewer> suggestedReviewers;

    private String _type;

    public static final String TYPE = "collection";

    public SuggestedReviewers() {
        this.set_type(TYPE);
    }

    public List<SuggestedReviewer> getSuggestedReviewers() {
        return suggestedReviewers;
    }

    public void setSuggestedReviewers(List<SuggestedReviewer> suggestedReviewers) {
        this.suggestedReviewers = suggestedReviewers;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
