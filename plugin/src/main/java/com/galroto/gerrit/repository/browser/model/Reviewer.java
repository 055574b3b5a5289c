/*
 * Bean holding one reviewer as a plain string, with no _type tag; when the string is unset, the
 * JSON object is empty.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"reviewer"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Reviewer {

    private String reviewer;

    public Reviewer() {
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
