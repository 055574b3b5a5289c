/*
 * Request body for one line comment: file name, parent number, line number, message, parent id, a
 * CommentRange and a side string. Every field is a reference type, including the boxed Integers,
 * so any of them may be absent. Nulls are omitted on output and stay null after binding when the
 * input lacks them. The class is not final, and LineCommentPutEntity extends it with an id.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"filename", "parent", "lineNumber", "message", "parentId", "range", "side"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class LineCommentPostEntity {

    private String filename;

    // Integer rather than int, so a missing value stays null and is distinguishable from 0.
    private Integer parent;

    private Integer lineNumber;

    private String message;

    private String parentId;

    // Held by reference, so edits to the CommentRange after setRange show through this object.
    private CommentRange range;

    private String side;

    public LineCommentPostEntity() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public CommentRange getRange() {
        return range;
    }

    public void setRange(CommentRange range) {
        this.range = range;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }
}
