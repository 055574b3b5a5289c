/*
 * Request wrapper around a list of LineCommentPostEntity. The list starts null and setLineComments
 * stores it by reference, so readers must check for null. An empty list is still serialized as an
 * empty array.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"lineComments"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class LineCommentsPostEntity {

    private List<LineCommentPostEntity> lineComments;

    public LineCommentsPostEntity() {
    }

    public List<LineCommentPostEntity> getLineComments() {
        return lineComments;
    }

    public void setLineComments(List<LineCommentPostEntity> lineComments) {
        this.lineComments = lineComments;
    }
}
