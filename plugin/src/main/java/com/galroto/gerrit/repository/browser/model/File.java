/*
 * Describes one file in a listing: its name, status, sha, line stats and patch text, plus
 * submodule, LFS, binary and symlink details. Status is set directly or mapped from a JGit or a
 * Gerrit change type onto the same five lowercase strings. The symlink and LFS flags are derived
 * from whether symlinkTarget and lfs are set, and _links is created on first read.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gerrit.reviewdb.client.Patch;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.diff.DiffEntry;

@XmlType(propOrder = {"filename", "status", "sha", "stats", "patch", "isSubmodule", "submodule", "isLfs", "lfs",
        "binary", "isSymlink", "symlinkTarget", "symlinkTargetPath", "symlinkTargetType",
        "_links"})@JsonInclude(JsonInclude.Include.NON_NULL) public class File {

    private String filename;

    private String status;

    private String sha;

    private Stats stats;

    private String patch;

    private Boolean isSubmodule;

    private Submodule submodule;

    private Lfs lfs;

    private Boolean binary;

    private String symlinkTarget;

    private String symlinkTargetPath;

    private String symlinkTargetType;

    private Links _links;

    public static final String STATUS_ADDED = "added";
    public static final String STATUS_MODIFIED = "modified";
    public static final String STATUS_DELETED = "deleted";
    public static final String STATUS_RENAMED = "renamed";
    public static final String STATUS_COPIED = "copied";

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // JsonIgnore stops Jackson from binding this overload as a property. JGit's five change types
    // each map to a string, for example RENAME to "renamed". A null changeType throws
    // NullPointerException.
    @JsonIgnore
    public void setStatusByChangeType(DiffEntry.ChangeType changeType) {
        if (changeType.equals(DiffEntry.ChangeType.ADD))
            this.setStatus(STATUS_ADDED);
        else if (changeType.equals(DiffEntry.ChangeType.MODIFY))
            this.setStatus(STATUS_MODIFIED);
        else if (changeType.equals(DiffEntry.ChangeType.DELETE))
            this.setStatus(STATUS_DELETED);
        else if (changeType.equals(DiffEntry.ChangeType.RENAME))
            this.setStatus(STATUS_RENAMED);
        else if (changeType.equals(DiffEntry.ChangeType.COPY))
            this.setStatus(STATUS_COPIED);
    }

    // Same mapping for Gerrit's Patch.ChangeType, for example COPIED to "copied". A constant other
    // than the five checked leaves status unchanged.
    @JsonIgnore
    public void setStatusByChangeType(Patch.ChangeType changeType) {
        if (changeType.equals(Patch.ChangeType.ADDED))
            this.setStatus(STATUS_ADDED);
        else if (changeType.equals(Patch.ChangeType.MODIFIED))
            this.setStatus(STATUS_MODIFIED);
        else if (changeType.equals(Patch.ChangeType.DELETED))
            this.setStatus(STATUS_DELETED);
        else if (changeType.equals(Patch.ChangeType.RENAMED))
            this.setStatus(STATUS_RENAMED);
        else if (changeType.equals(Patch.ChangeType.COPIED))
            this.setStatus(STATUS_COPIED);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public Boolean getIsSubmodule() {
        return isSubmodule;
    }

    public void setIsSubmodule(Boolean isSubmodule) {
        this.isSubmodule = isSubmodule;
    }

    public Submodule getSubmodule() {
        return submodule;
    }

    public void setSubmodule(Submodule submodule) {
        this.submodule = submodule;
    }

    // True exactly when symlinkTarget is set, so setting a target is what marks the file as a
    // symlink. It is never null, so it is always written.
    public Boolean getIsSymlink() {
        return symlinkTarget != null;
    }

    public String getSymlinkTarget() {
        return symlinkTarget;
    }

    public void setSymlinkTarget(String symlinkTarget) {
        this.symlinkTarget = symlinkTarget;
    }

    public String getSymlinkTargetPath() {
        return symlinkTargetPath;
    }

    public void setSymlinkTargetPath(String symlinkTargetPath) {
        this.symlinkTargetPath = symlinkTargetPath;
    }

    public String getSymlinkTargetType() {
        return symlinkTargetType;
    }

    public void setSymlinkTargetType(String symlinkTargetType) {
        this.symlinkTargetType = symlinkTargetType;
    }

    // Primitive boolean, so it is written to JSON as false when lfs is null rather than omitted.
    public boolean getIsLfs() {
        return lfs != null;
    }

    public Lfs getLfs() {
        return lfs;
    }

    public void setLfs(Lfs lfs) {
        this.lfs = lfs;
    }

    public Boolean getBinary() {
        return binary;
    }

    public void setBinary(Boolean binary) {
        this.binary = binary;
    }

    // Creates an empty Links on first read, so callers can fill it without a null check and output
    // always includes _links. A set_links(null) lasts only until the next read.
    public Links get_links() {
        if (this._links == null)
            this._links = new Links();
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
