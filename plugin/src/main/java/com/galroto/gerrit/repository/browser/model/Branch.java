/*
 * Represents a branch or other ref for JSON and XML output, built from a JGit Ref. The full
 * constructor derives the short and full names, peels the ref to its commit, and then either asks
 * Utilities for a full Commit or makes a bare Commit holding only the ref's object id. The ref,
 * peeled commit, date and default-branch flag are kept out of JSON and serve filtering and
 * sorting. compareTo puts newer committer dates first, reading the date lazily from the peeled
 * commit.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

@XmlRootElement
@XmlType(propOrder = { "name", "fullname", "sha", "commit", "divergence", "pullRequests", "canDelete",
        "_type", "_links" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = { "ref", "revCommit", "date", "isDefaultBranch" })
public class Branch implements Comparable<Branch> {

    // Null for instances made with the no-arg constructor, which makes inList return false.
    private Ref ref;
    private String name;
    private String fullname;
    private String sha;
    private Commit commit;
    // Null when the ref does not resolve to a commit or reading it fails; getDate then returns
    // null.
    private RevCommit revCommit;
    private Date date;
    private BranchDivergence divergence;
    private boolean isDefaultBranch;
    private List<Change> pullRequests;
    private Boolean canDelete;
    private String _type;
    private Links _links;

    public static final String TYPE = "branch";

    private Utilities utilities;

    // Sets only the type; ref and utilities stay null, so the private getName cannot be used on
    // such an instance.
    public Branch() {
        this.set_type(TYPE);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return this.fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getSha() {
        return this.sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public Commit getCommit() {
        return this.commit;
    }

    public void setCommit(Commit commit) {
        this.commit = commit;
    }

    public BranchDivergence getDivergence() {
        return this.divergence;
    }

    public void setDivergence(BranchDivergence divergence) {
        this.divergence = divergence;
    }

    public List<Change> getPullRequests() {
        return this.pullRequests;
    }

    public void setPullRequests(List<Change> pullRequests) {
        this.pullRequests = pullRequests;
    }

    public Boolean getCanDelete() {
        return this.canDelete;
    }

    public void setCanDelete(Boolean canDelete) {
        this.canDelete = canDelete;
    }

    public String get_type() {
        return this._type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Creates an empty Links on first access, so callers can chain setters without a null check,
    // and the getter never returns null.
    public Links get_links() {
        if (this._links == null) {
            this._links = new Links();
        }
        return this._links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }

    // ref and utilities must be assigned before getName and parseCommit run, because both read
    // them.
    public Branch(org.eclipse.jgit.lib.Repository repository, Ref ref, String baseUrl, String repoKey,
            boolean fullCommit, Utilities utilities) {
        this();
        this.ref = ref;
        this.utilities = utilities;
        // For "refs/heads/main" the name is "main", while fullname keeps "refs/heads/main".
        this.name = getName(false, false);
        this.fullname = getName(true, false);
        this.revCommit = parseCommit(repository);
        if (fullCommit)
            this.commit = utilities.getCommit(baseUrl, repoKey, this.revCommit, false);
        else {
            this.commit = new Commit();
            // This is the ref's own object id, which for an annotated tag is the tag object rather
            // than the commit it points to.
            this.commit.setSha(ref.getObjectId().getName());
        }
    }

    // Matches against the full ref name, so the list must hold entries such as "refs/heads/main".
    public boolean inList(List<String> branches) {
        return (this.ref != null && (branches.contains(this.ref.getName())));
    }

    @JsonIgnore
    public Date getDate() {
        // Cached after the first successful read; while revCommit or its committer is null it
        // stays null and is rechecked on every call.
        if (this.date == null) {
            if (this.revCommit != null && this.revCommit.getCommitterIdent() != null) {
                this.date = this.revCommit.getCommitterIdent().getWhen();
            }
        }
        return this.date;
    }

    @JsonIgnore
    public boolean isDefaultBranch() {
        return this.isDefaultBranch;
    }

    public void setDefaultBranch(boolean isDefaultBranch) {
        this.isDefaultBranch = isDefaultBranch;
    }

    // Annotated tags are peeled to their target, and any other object type such as a tree or blob
    // yields null, as does an IOException.
    private RevCommit parseCommit(org.eclipse.jgit.lib.Repository repository) {
        try (RevWalk rw = new RevWalk(repository)) {
            RevObject any = rw.parseAny(this.ref.getObjectId());
            if (any instanceof RevTag) {
                RevObject o = rw.peel(any);
                if (o instanceof RevCommit)
                    return (RevCommit) rw.peel(any);
            } else if (any instanceof RevCommit)
                return (RevCommit) any;
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    private String getName(boolean fullName, boolean encode) {
        String refName = this.ref.getName();
        if (!fullName)
            refName = org.eclipse.jgit.lib.Repository.shortenRefName(this.ref.getName());
        // The constructor passes false for encode on both calls, so stored names are not encoded.
        if (encode)
            refName = this.utilities.encode(refName);
        return refName;
    }

    @Override
    public int compareTo(Branch compareTo) {
        // Newer commit dates sort first. When either date is null or the dates are equal, full
        // names decide in ascending order.
        if (compareTo.getDate() != null && this.getDate() != null && !compareTo.getDate().equals(this.getDate()))
            return (compareTo.getDate().compareTo(this.getDate()));
        else
            return this.getFullname().compareTo(compareTo.getFullname());
    }
}
