/*
 * Adds an id to the fields of LineCommentPostEntity. propOrder names only id; inherited properties
 * keep the superclass mapping. An id left null is dropped from JSON output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"id"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class LineCommentPutEntity extends LineCommentPostEntity {

    private String id;

    public LineCommentPutEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
