/*
 * Represents a commit for JSON and XML output, filled from a JGit RevCommit by the long
 * constructor. The author and committer are always filled in, and the minimal flag skips parents
 * and tree. In porcelain format the outer object holds the sha, people and parents, and a nested
 * non-porcelain Commit in `commit` carries the message and, unless minimal, the tree, plus a self
 * link. get_links creates Links on demand, which lets the constructor chain calls onto parent and
 * tree links.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

@XmlRootElement
@XmlType(propOrder = { "sha", "files", "notIncludedCount", "stats", "author", "committer", "tree", "parents",
        "commit", "message", "branches", "tags", "heads", "missingFromPullRequest", "isMissing", "_type",
        "_links" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Commit {

    private String sha;
    private String message;
    private Person author;
    private Person committer;
    private GitObject tree;
    private List<GitObject> parents;
    private List<File> files;
    private Integer notIncludedCount;
    private Stats stats;
    // Set only by the porcelain-format constructor; the nested instance never has its own nested
    // commit.
    private Commit commit;
    private List<String> branches;
    private List<String> tags;
    private List<String> heads;
    private Boolean missingFromPullRequest;
    private Boolean isMissing;
    private String _type;
    private Links _links;

    public static final String TYPE = "commit";

    public Commit() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return this.sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public Person getAuthor() {
        return this.author;
    }

    public void setAuthor(Person author) {
        this.author = author;
    }

    public Person getCommitter() {
        return this.committer;
    }

    public void setCommitter(Person committer) {
        this.committer = committer;
    }

    public GitObject getTree() {
        return this.tree;
    }

    public void setTree(GitObject tree) {
        this.tree = tree;
    }

    public List<GitObject> getParents() {
        return this.parents;
    }

    public void setParents(List<GitObject> parents) {
        this.parents = parents;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<File> getFiles() {
        return this.files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public Integer getNotIncludedCount() {
        return this.notIncludedCount;
    }

    public void setNotIncludedCount(Integer notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public Stats getStats() {
        return this.stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public Commit getCommit() {
        return this.commit;
    }

    public void setCommit(Commit commit) {
        this.commit = commit;
    }

    public List<String> getBranches() {
        return this.branches;
    }

    public void setBranches(List<String> branches) {
        this.branches = branches;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getHeads() {
        return this.heads;
    }

    public void setHeads(List<String> heads) {
        this.heads = heads;
    }

    public Boolean getMissingFromPullRequest() {
        return this.missingFromPullRequest;
    }

    public void setMissingFromPullRequest(Boolean missingFromPullRequest) {
        this.missingFromPullRequest = missingFromPullRequest;
    }

    public Boolean getIsMissing() {
        return this.isMissing;
    }

    public void setIsMissing(Boolean isMissing) {
        this.isMissing = isMissing;
    }

    public String get_type() {
        return this._type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Lazy creation lets calls such as get_links().setSelf(...) work on a fresh object and means
    // this getter never returns null.
    public Links get_links() {
        if (this._links == null) {
            this._links = new Links();
        }
        return this._links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }

    public Commit(RevCommit revCommit, String baseUrl, String repoKey, boolean porcelainFormat,
            Utilities utilities, boolean minimal) {
        this();
        this.setSha(revCommit.getId().getName());

        this.author = new Person();
        this.author.setName(revCommit.getAuthorIdent().getName());
        this.author.setEmail(revCommit.getAuthorIdent().getEmailAddress());
        // Both dates are formatted through utilities.getUtcDateString from the JGit identity.
        this.author.setDate(utilities.getUtcDateString(revCommit.getAuthorIdent()));

        this.committer = new Person();
        this.committer.setName(revCommit.getCommitterIdent().getName());
        this.committer.setEmail(revCommit.getCommitterIdent().getEmailAddress());
        this.committer.setDate(utilities.getUtcDateString(revCommit.getCommitterIdent()));

        if (!minimal) {
            // When not minimal, a root commit gets an empty list that serializes as an empty
            // array; when minimal, parents stays null and is omitted.
            this.parents = new ArrayList<GitObject>();
            if (revCommit.getParentCount() > 0) {
                for (RevCommit parentRevCommit : revCommit.getParents()) {
                    GitObject parent = new GitObject();
                    parent.setSha(parentRevCommit.getId().getName());
                    parent.get_links()
                            .setSelf(new Link(baseUrl + "repos/" + repoKey + "/commits/" + parent.getSha() + "/"));
                    parents.add(parent);
                }
            }
        }
        if (porcelainFormat) {
            // Passing false for porcelainFormat stops the recursion after one level, and this
            // nested object receives the message and, unless minimal, the tree.
            this.commit = new Commit(revCommit, baseUrl, repoKey, false, utilities, minimal);
            // The tree is null when minimal, so no tree link is added then.
            if (this.commit.getTree() != null) {
                this.commit.getTree().get_links()
                        .setSelf(new Link(baseUrl + "repos/" + repoKey + "/trees/" + this.commit.getTree().getSha() + "/"));
            }
            Links links = new Links();
            // The self link goes on the nested commit and replaces any links it had; the outer
            // object's _links are left untouched.
            links.setSelf(new Link(baseUrl + "repos/" + repoKey + "/commits/" + this.commit.getSha() + "/"));
            this.commit.set_links(links);
        } else {
            // Only non-porcelain commits carry the message, so in porcelain format it appears only
            // on the nested commit.
            this.setMessage(revCommit.getFullMessage());
            if (!minimal) {
                this.tree = new GitObject();
                this.tree.setSha(revCommit.getTree().getId().getName());
            }
        }
    }
}
