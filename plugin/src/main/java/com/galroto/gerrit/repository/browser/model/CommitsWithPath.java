/*
 * Groups a list of JGit commits with a path and a list of path renames as one return value. There
 * is no no-arg constructor, so it is built only through the three-argument constructor, which
 * stores the given lists as they are without copying.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

@XmlType(propOrder = {"commits", "path", "pathRenames"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CommitsWithPath {

    // Holds JGit RevCommit objects directly rather than the model's Commit objects.
    private List<RevCommit> commits;

    private String path;

    private List<PathRename> pathRenames;

    public CommitsWithPath(List<RevCommit> commits, String path, List<PathRename> pathRenames) {
        this.commits = commits;
        this.path = path;
        this.pathRenames = pathRenames;
    }

    public List<RevCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<RevCommit> commits) {
        this.commits = commits;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<PathRename> getPathRenames() {
        return pathRenames;
    }

    public void setPathRenames(List<PathRename> pathRenames) {
        this.pathRenames = pathRenames;
    }
}
