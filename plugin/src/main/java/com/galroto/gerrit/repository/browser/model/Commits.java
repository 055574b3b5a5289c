/*
 * Carries one page of commit history for a requested ref and path, for JSON or XML output; callers
 * fill it through setters and the serializers read it back through getters. Null fields are left
 * out of JSON, so a response shows only the parts a caller set. The constructor presets _type to
 * "collection".
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order, which is not the field order: notIncludedCount is written
 * before commits.
 */
@XmlRootElement()
@XmlType(propOrder = {"requestedRefspecAndPath", "path", "divergence", "notIncludedCount", "commits", "pathRenames",
        "_type", "_links"}) @JsonInclude(JsonInclude.Include.NON_NULL) public class Commits {

    private ParsedPath requestedRefspecAndPath;

    private Path path;

    private BranchDivergence divergence;

    private List<Commit> commits;

    // Boxed Integer rather than int, so leaving it unset drops it from JSON instead of writing 0.
    private Integer notIncludedCount;

    private List<PathRename> pathRenames;

    private String _type;

    private Links _links;

    public static final String TYPE = "collection";

    // Presets _type; set_type can still overwrite it, and setting it to null would drop it from
    // JSON output.
    public Commits() {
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

    public BranchDivergence getDivergence() {
        return divergence;
    }

    public void setDivergence(BranchDivergence divergence) {
        this.divergence = divergence;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public Integer getNotIncludedCount() {
        return notIncludedCount;
    }

    public void setNotIncludedCount(Integer notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public List<PathRename> getPathRenames() {
        return pathRenames;
    }

    public void setPathRenames(List<PathRename> pathRenames) {
        this.pathRenames = pathRenames;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public Links get_links() {
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
