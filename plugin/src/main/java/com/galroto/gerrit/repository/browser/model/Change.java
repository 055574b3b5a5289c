/*
 * Holds a change as handed to clients: identity and text, owner and status, patch sets, branches,
 * state flags, files, commits, reviewers and votes, related changes, warnings and line-count
 * statistics. Every constructor runs the no-arg one first, so _type is always the change tag
 * before anything else is set, and the rest arrives through setters that store what they are
 * given. Primitive fields are always written, even when never set, while boxed, string and list
 * fields are dropped from JSON while null. The five related-change lists nest further Change
 * objects with the same layout.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder list fixes the XML element order and must name every property JAXB maps from the
 * getters and setters below; adding or renaming one without updating the list makes JAXB reject
 * the class when its context is built.
 */
@XmlRootElement
@XmlType(propOrder = {"changeId", "number", "project", "subject", "description", "topic", "status", "owner", "updated", "patchSet", "currentPatchSet", "patchSets", "parents", "sourceBranch", "targetBranch", "pullRequest", "open", "submittable", "submitBlockedBy", "relationship", "shas", "changeEdit", "showChangeEdit", "conflicted", "rebaseNeeded", "commonAncestorChanged", "files", "commits", "hiddenFiles", "fetchCommands", "changeAccess", "reviewers", "votes", "voteTotals", "relatedChanges", "submittedTogetherChanges", "conflictsWithChanges", "cherryPickChanges", "sameTopicChanges", "warnings", "minFileLinesAdded", "minFileLinesDeleted", "maxFileLinesAdded", "maxFileLinesDeleted", "notIncludedCount", "notIncludedCommitCount", "insertions", "deletions", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Change {

    private String changeId;

    // Primitive, so a Change that was never numbered is still written with number 0.
    private int number;

    private String project;

    private String subject;

    private String description;

    private String topic;

    private String status;

    private Person owner;

    // Kept as text; nothing in this class parses, formats or compares the value.
    private String updated;

    // Boxed and optional, unlike currentPatchSet below: if never set, patchSet is left out of
    // JSON, whereas currentPatchSet defaults to 0 and is always written. The two are not kept in
    // step here.
    private Integer patchSet;

    private int currentPatchSet;

    // Null until set; the setter keeps the caller's list, so later edits to that list show here.
    private List<PatchSet> patchSets;

    private List<String> parents;

    private String sourceBranch;

    private String targetBranch;

    // pullRequest, open and submittable are primitives that default to false and are always
    // serialized, so a reader cannot tell a flag that was never set from one set to false.
    private boolean pullRequest;

    private boolean open;

    private boolean submittable;

    // Set independently of submittable; nothing here requires it to be null when submittable is
    // true.
    private String submitBlockedBy;

    private String relationship;

    private Shas shas;

    private Edit changeEdit;

    // showChangeEdit and conflicted are boxed, so unlike the flags around them they can be absent
    // from the output, leaving three states: true, false or not reported.
    private Boolean showChangeEdit;

    private Boolean conflicted;

    // rebaseNeeded and commonAncestorChanged, like the earlier primitive flags, are always written
    // and default to false.
    private boolean rebaseNeeded;

    private boolean commonAncestorChanged;

    private List<File> files;

    private List<Commit> commits;

    private List<HiddenFile> hiddenFiles;

    private List<FetchCommands> fetchCommands;

    private ChangeAccess changeAccess;

    private List<Person> reviewers;

    private List<Vote> votes;

    private List<VoteSummary> voteTotals;

    // This and the next four lists hold nested Change objects that serialize recursively with
    // their own nested lists; a change must not appear, directly or through another change, inside
    // its own lists, or serialization recurses without end.
    private List<Change> relatedChanges;

    private List<Change> submittedTogetherChanges;

    private List<Change> conflictsWithChanges;

    private List<Change> cherryPickChanges;

    private List<Change> sameTopicChanges;

    // Null until the first addWarning or setWarnings call, so a change without warnings has no
    // warnings key at all.
    private List<String> warnings;

    // The four min/max counters are Long while insertions and deletions further down are Integer;
    // all six are boxed and omitted until set, and this class computes none of them.
    private Long minFileLinesAdded;

    private Long minFileLinesDeleted;

    private Long maxFileLinesAdded;

    private Long maxFileLinesDeleted;

    // Boxed like the counters above, so an unknown count stays absent rather than showing 0.
    private Integer notIncludedCount;

    private Integer notIncludedCommitCount;

    private Integer insertions;

    private Integer deletions;

    private String _type;

    // Not created on demand as in Blob: get_links returns null until set_links is called, and a
    // null value is left out of JSON.
    private Links _links;

    public static final String TYPE = "change";

    public Change() {
        this.set_type(TYPE);
    }

    // Calls this() so _type is set first; apart from changeId every field keeps its default.
    public Change(String changeId) {
        this();
        this.changeId = changeId;
    }

    // Takes the fields of a create request; the rest is filled in once the change exists.
    public Change(CreateChangeInput input) {
        // this() runs first to set _type, and input must not be null. Filename, content, encoding
        // and publish on the input are not copied, and no number, status or patch set is set here.
        this();
        this.project = input.getProject();
        this.subject = input.getSubject();
        this.description = input.getDescription();
        this.topic = input.getTopic();
        this.sourceBranch = input.getSourceBranch();
        this.targetBranch = input.getTargetBranch();
    }

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Person getOwner() {
        return owner;
    }

    public void setOwner(Person owner) {
        this.owner = owner;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Integer getPatchSet() {
        return patchSet;
    }

    public void setPatchSet(Integer patchSet) {
        this.patchSet = patchSet;
    }

    public int getCurrentPatchSet() {
        return currentPatchSet;
    }

    public void setCurrentPatchSet(int currentPatchSet) {
        this.currentPatchSet = currentPatchSet;
    }

    public List<PatchSet> getPatchSets() {
        return patchSets;
    }

    public void setPatchSets(List<PatchSet> patchSets) {
        this.patchSets = patchSets;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public String getSourceBranch() {
        return sourceBranch;
    }

    public void setSourceBranch(String sourceBranch) {
        this.sourceBranch = sourceBranch;
    }

    public String getTargetBranch() {
        return targetBranch;
    }

    public void setTargetBranch(String targetBranch) {
        this.targetBranch = targetBranch;
    }

    public boolean isPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(boolean pullRequest) {
        this.pullRequest = pullRequest;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSubmittable() {
        return submittable;
    }

    public void setSubmittable(boolean submittable) {
        this.submittable = submittable;
    }

    public String getSubmitBlockedBy() {
        return submitBlockedBy;
    }

    public void setSubmitBlockedBy(String submitBlockedBy) {
        this.submitBlockedBy = submitBlockedBy;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public Shas getShas() {
        return shas;
    }

    public void setShas(Shas shas) {
        this.shas = shas;
    }

    public Edit getChangeEdit() {
        return changeEdit;
    }

    public void setChangeEdit(Edit changeEdit) {
        this.changeEdit = changeEdit;
    }

    // Uses get rather than is because the value is a Boolean that may be null when never set.
    public Boolean getShowChangeEdit() {
        return showChangeEdit;
    }

    public void setShowChangeEdit(Boolean showChangeEdit) {
        this.showChangeEdit = showChangeEdit;
    }

    // Boolean "is" getters are not picked up by Jackson on their own.
    @JsonProperty("conflicted")
    public Boolean isConflicted() {
        return conflicted;
    }

    public void setConflicted(Boolean conflicted) {
        this.conflicted = conflicted;
    }

    public boolean isRebaseNeeded() {
        return rebaseNeeded;
    }

    public void setRebaseNeeded(boolean rebaseNeeded) {
        this.rebaseNeeded = rebaseNeeded;
    }

    public boolean isCommonAncestorChanged() {
        return commonAncestorChanged;
    }

    public void setCommonAncestorChanged(boolean commonAncestorChanged) {
        this.commonAncestorChanged = commonAncestorChanged;
    }

    // Returns the stored list itself, so a caller that edits it changes this Change.
    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public List<HiddenFile> getHiddenFiles() {
        return hiddenFiles;
    }

    public void setHiddenFiles(List<HiddenFile> hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
    }

    public List<FetchCommands> getFetchCommands() {
        return fetchCommands;
    }

    public void setFetchCommands(List<FetchCommands> fetchCommands) {
        this.fetchCommands = fetchCommands;
    }

    public ChangeAccess getChangeAccess() {
        return changeAccess;
    }

    public void setChangeAccess(ChangeAccess changeAccess) {
        this.changeAccess = changeAccess;
    }

    public List<Person> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<Person> reviewers) {
        this.reviewers = reviewers;
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

    public List<VoteSummary> getVoteTotals() {
        return voteTotals;
    }

    public void setVoteTotals(List<VoteSummary> voteTotals) {
        this.voteTotals = voteTotals;
    }

    public List<Change> getRelatedChanges() {
        return relatedChanges;
    }

    public void setRelatedChanges(List<Change> relatedChanges) {
        this.relatedChanges = relatedChanges;
    }

    public List<Change> getSubmittedTogetherChanges() {
        return submittedTogetherChanges;
    }

    public void setSubmittedTogetherChanges(List<Change> submittedTogetherChanges) {
        this.submittedTogetherChanges = submittedTogetherChanges;
    }

    public List<Change> getConflictsWithChanges() {
        return conflictsWithChanges;
    }

    public void setConflictsWithChanges(List<Change> conflictsWithChanges) {
        this.conflictsWithChanges = conflictsWithChanges;
    }

    public List<Change> getCherryPickChanges() {
        return cherryPickChanges;
    }

    public void setCherryPickChanges(List<Change> cherryPickChanges) {
        this.cherryPickChanges = cherryPickChanges;
    }

    public List<Change> getSameTopicChanges() {
        return sameTopicChanges;
    }

    public void setSameTopicChanges(List<Change> sameTopicChanges) {
        this.sameTopicChanges = sameTopicChanges;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public Long getMinFileLinesAdded() {
        return minFileLinesAdded;
    }

    public void setMinFileLinesAdded(Long minFileLinesAdded) {
        this.minFileLinesAdded = minFileLinesAdded;
    }

    public Long getMinFileLinesDeleted() {
        return minFileLinesDeleted;
    }

    public void setMinFileLinesDeleted(Long minFileLinesDeleted) {
        this.minFileLinesDeleted = minFileLinesDeleted;
    }

    public Long getMaxFileLinesAdded() {
        return maxFileLinesAdded;
    }

    public void setMaxFileLinesAdded(Long maxFileLinesAdded) {
        this.maxFileLinesAdded = maxFileLinesAdded;
    }

    public Long getMaxFileLinesDeleted() {
        return maxFileLinesDeleted;
    }

    public void setMaxFileLinesDeleted(Long maxFileLinesDeleted) {
        this.maxFileLinesDeleted = maxFileLinesDeleted;
    }

    public Integer getNotIncludedCount() {
        return notIncludedCount;
    }

    public void setNotIncludedCount(Integer notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public Integer getNotIncludedCommitCount() {
        return notIncludedCommitCount;
    }

    public void setNotIncludedCommitCount(Integer notIncludedCommitCount) {
        this.notIncludedCommitCount = notIncludedCommitCount;
    }

    public Integer getInsertions() {
        return insertions;
    }

    public void setInsertions(Integer insertions) {
        this.insertions = insertions;
    }

    public Integer getDeletions() {
        return deletions;
    }

    public void setDeletions(Integer deletions) {
        this.deletions = deletions;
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

    // Builds the list on first use so callers need not check for null, then appends in call order;
    // the same text added twice appears twice. After setWarnings(null) the next call starts a
    // fresh list.
    public void addWarning(String warning) {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        warnings.add(warning);
    }
}
