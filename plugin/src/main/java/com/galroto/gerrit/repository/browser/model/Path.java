/*
 * Describes one entry of a repository tree: its type, name, full and relative path, size, sha,
 * commit, content and encoding details, LFS and submodule data, symlink target details, and a
 * Links block. Every field except _links is a plain bean property that starts null and stays out
 * of JSON until set, so an instance carries only what was filled in for it. It implements
 * Comparable so a list of entries sorts with "dir" entries ahead of all others, then by name.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"type", "name", "path", "relativePath", "size", "sha", "commit", "mimeType", "encoding", "content", "contentError", "unencodableMimeType", "lfs", "submodule", "symlinkTarget", "symlinkTargetPath", "symlinkTargetType", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Path implements Comparable<Path> {

    private String type;

    private String name;

    private String path;

    private String relativePath;

    // A boxed Long: when unset it is null and omitted, where a long would print 0.
    private Long size;

    private String sha;

    private String commit;

    private String mimeType;

    private String encoding;

    private String content;

    private String contentError;

    // Boxed, so it has three states: true, false, or null and omitted.
    private Boolean unencodableMimeType;

    private Lfs lfs;

    private Submodule submodule;

    private String symlinkTarget;

    private String symlinkTargetPath;

    private String symlinkTargetType;

    private Links _links;

    public Path() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentError() {
        return contentError;
    }

    public void setContentError(String contentError) {
        this.contentError = contentError;
    }

    public Boolean getUnencodableMimeType() {
        return unencodableMimeType;
    }

    public void setUnencodableMimeType(Boolean unencodableMimeType) {
        this.unencodableMimeType = unencodableMimeType;
    }

    public Lfs getLfs() {
        return lfs;
    }

    public void setLfs(Lfs lfs) {
        this.lfs = lfs;
    }

    public Submodule getSubmodule() {
        return submodule;
    }

    public void setSubmodule(Submodule submodule) {
        this.submodule = submodule;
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

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        // Serializers call this getter, so output always contains _links, as an empty object if no
        // relation was set.
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    // A null passed here is replaced by an empty Links on the next get_links call.
    public void set_links(Links _links) {
        this._links = _links;
    }

    // Directories first, then by name.
    @Override
    public int compareTo(Path other) {
        // "dir".equals is null-safe, so a null type counts as not a directory and sorts with the
        // other non-directory entries.
        boolean dir = "dir".equals(type);
        // The argument itself must not be null; a null other throws NullPointerException when
        // other.type is read.
        boolean otherDir = "dir".equals(other.type);
        // Example: comparing a "file" entry named a.txt with a "dir" entry named z gives dir false
        // and otherDir true. The result is 1, so a.txt sorts after z.
        if (dir != otherDir) {
            return dir ? -1 : 1;
        }
        // String.valueOf turns a null name into the text "null" instead of throwing. The
        // comparison is by UTF-16 code unit, so "Zeta" sorts before "alpha". Two entries with the
        // same directory status and name return 0, and a TreeSet would keep only one of them.
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
