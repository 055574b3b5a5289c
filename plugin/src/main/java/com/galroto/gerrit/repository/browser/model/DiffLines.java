/*
 * Holds the line-by-line diff of one file for a requested ref and path, with the encoding used for
 * each side, for JSON or XML output. The constructor sets _type to "diffLines". Every other field
 * starts null and is omitted from JSON until a caller sets it.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement() @XmlType(propOrder = {"filename", "requestedRefspecAndPath", "diffLines", "encodingLeft",
        "encodingRight", "unencodableMimeType", "_type"}) @JsonInclude(JsonInclude.Include.NON_NULL) public class DiffLines {

    private String filename;

    private ParsedPath requestedRefspecAndPath;

    private List<DiffLine> diffLines;

    // encodingLeft and encodingRight are kept apart so each side of the diff can report its own
    // encoding.
    private String encodingLeft;

    private String encodingRight;

    // Like the encodings, a null value here is dropped from JSON, so readers see it only when a
    // caller sets it.
    private String unencodableMimeType;

    private String _type;

    public static final String TYPE = "diffLines";

    // Static, so it is never serialized; it is a fixed default of 1000 for callers to read, not a
    // limit this class applies to diffLines.
    public static final int DEFAULT_LIMIT = 1000;

    public DiffLines() {
        this.set_type(TYPE);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ParsedPath getRequestedRefspecAndPath() {
        return requestedRefspecAndPath;
    }

    public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
        this.requestedRefspecAndPath = requestedRefspecAndPath;
    }

    public List<DiffLine> getDiffLines() {
        return diffLines;
    }

    public void setDiffLines(List<DiffLine> diffLines) {
        this.diffLines = diffLines;
    }

    public String getEncodingLeft() {
        return encodingLeft;
    }

    public void setEncodingLeft(String encodingLeft) {
        this.encodingLeft = encodingLeft;
    }

    public String getEncodingRight() {
        return encodingRight;
    }

    public void setEncodingRight(String encodingRight) {
        this.encodingRight = encodingRight;
    }

    public String getUnencodableMimeType() {
        return unencodableMimeType;
    }

    public void setUnencodableMimeType(String unencodableMimeType) {
        this.unencodableMimeType = unencodableMimeType;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
