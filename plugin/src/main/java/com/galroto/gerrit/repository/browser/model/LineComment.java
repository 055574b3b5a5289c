/*
 * A review comment on a file line, extending the put entity with author, date, status, author id
 * and patch set number. Two copy constructors build it from an incoming post or put entity.
 * authorId is excluded from JSON, and isPublished is ignored by Jackson.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gerrit.reviewdb.client.Account;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement() @XmlType(propOrder = {"patchSet", "id", "filename", "lineNumber", "author", "date", "status",
        "side", "message", "parentId", "range"}) @JsonInclude(JsonInclude.Include.NON_NULL) @JsonIgnoreProperties(
        "authorId") public class LineComment extends LineCommentPutEntity {

    private Person author;

    private String date;

    private String status;

    private Account.Id authorId;

    private int patchSet;

    public static final String STATUS_DRAFT = "DRAFT";

    public static final String STATUS_PUBLISHED = "PUBLISHED";

    public LineComment() {
    }

    // Copies filename, parent, line number, message, parent id, range and side. Author, date,
    // status and authorId stay null, and patchSet stays 0.
    public LineComment(LineCommentPostEntity lineComment){
        this();
        setFilename(lineComment.getFilename());
        setParent(lineComment.getParent());
        setLineNumber(lineComment.getLineNumber());
        setMessage(lineComment.getMessage());
        setParentId(lineComment.getParentId());
        setRange(lineComment.getRange());
        setSide(lineComment.getSide());
    }

    public LineComment(LineCommentPutEntity lineComment){
        // The cast makes this call pick the post-entity constructor instead of this one, so the
        // shared fields are copied there and only the id is added here.
        this((LineCommentPostEntity) lineComment);
        setId(lineComment.getId());
    }

    public Person getAuthor() {
        return author;
    }

    public void setAuthor(Person author) {
        this.author = author;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Account.Id getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Account.Id authorId) {
        this.authorId = authorId;
    }

    public int getPatchSet() {
        return patchSet;
    }

    public void setPatchSet(int patchSet) {
        this.patchSet = patchSet;
    }

    // True only when status equals "PUBLISHED"; a null or "DRAFT" status gives false.
    @JsonIgnore
    public boolean isPublished() {
        return STATUS_PUBLISHED.equals(this.status);
    }
}
