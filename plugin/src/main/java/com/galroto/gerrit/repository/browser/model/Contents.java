/*
 * Result of a contents listing: the parsed refspec and path that were asked for, a commit string,
 * a list of Commit details and the paths found. The constructor sets the contents type tag,
 * commits can be added one at a time through addCommit, and any field left null is dropped from
 * JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"requestedRefspecAndPath", "commit", "commits", "paths", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Contents {

    private ParsedPath requestedRefspecAndPath;

    // A single commit as a String, separate from the list of Commit objects below.
    private String commit;

    private List<Commit> commits;

    private List<Path> paths;

    private String _type;

    public static final String TYPE = "contents";

    public Contents() {
        this.set_type(TYPE);
    }

    public ParsedPath getRequestedRefspecAndPath() {
        return requestedRefspecAndPath;
    }

    public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
        this.requestedRefspecAndPath = requestedRefspecAndPath;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Builds the list on the first call, so a Contents with no commits added keeps commits null
    // and leaves it out of JSON; later calls append in call order.
    public void addCommit(Commit commit) {
        if (commits == null) {
            commits = new ArrayList<>();
        }
        commits.add(commit);
    }
}
