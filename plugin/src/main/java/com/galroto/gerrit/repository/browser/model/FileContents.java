/*
 * Pairs the requested refspec and path (a ParsedPath) with a resolved Path entry and a Commit,
 * tagged with the type string "file" at construction. Fields left null are omitted from JSON, so a
 * partly filled object serializes with only the parts that were set.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"requestedRefspecAndPath", "path", "commit", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class FileContents {

    private ParsedPath requestedRefspecAndPath;

    private Path path;

    private Commit commit;

    // Non-null from construction onward, so the NON_NULL rule keeps it in the output unless
    // set_type(null) is called.
    private String _type;

    // Copied into _type by the constructor. set_type can still overwrite it afterwards because the
    // field is not final.
    public static final String TYPE = "file";

    public FileContents() {
        this.set_type(TYPE);
    }

    public ParsedPath getRequestedRefspecAndPath() {
        return requestedRefspecAndPath;
    }

    public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
        this.requestedRefspecAndPath = requestedRefspecAndPath;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Commit getCommit() {
        return commit;
    }

    public void setCommit(Commit commit) {
        this.commit = commit;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
