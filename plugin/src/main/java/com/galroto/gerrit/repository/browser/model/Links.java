/*
 * Named slots for up to sixteen Link values, one per relation such as self, next, diff, raw or
 * download. All slots start null, and their getters and setters do no checking, so each slot
 * either holds a Link or is absent. Under the NON_NULL rule, JSON output carries only the
 * relations that were set, and an untouched Links serializes as an empty object. XML elements come
 * out in the propOrder sequence. Path and GitObject create a Links on demand in get_links, so
 * slots are usually filled through calls like get_links().setSelf(new Link(href)).
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"self", "next", "diff", "raw", "download", "contents", "porcelain", "git", "commits", "blobs", "branches", "tags", "trees", "gitCommits", "gitRefs", "gitTags"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Links {

    // Setters store the reference they get. If one Link object is placed in two slots, changing
    // its href later changes both relations.
    private Link self;

    private Link next;

    private Link diff;

    private Link raw;

    private Link download;

    private Link contents;

    private Link porcelain;

    private Link git;

    private Link commits;

    private Link blobs;

    private Link branches;

    private Link tags;

    private Link trees;

    private Link gitCommits;

    private Link gitRefs;

    private Link gitTags;

    // Fills no slots; relations are added one by one after construction.
    public Links() {
    }

    public Link getSelf() {
        return self;
    }

    public void setSelf(Link self) {
        this.self = self;
    }

    public Link getNext() {
        return next;
    }

    public void setNext(Link next) {
        this.next = next;
    }

    public Link getDiff() {
        return diff;
    }

    public void setDiff(Link diff) {
        this.diff = diff;
    }

    public Link getRaw() {
        return raw;
    }

    public void setRaw(Link raw) {
        this.raw = raw;
    }

    public Link getDownload() {
        return download;
    }

    public void setDownload(Link download) {
        this.download = download;
    }

    public Link getContents() {
        return contents;
    }

    public void setContents(Link contents) {
        this.contents = contents;
    }

    public Link getPorcelain() {
        return porcelain;
    }

    public void setPorcelain(Link porcelain) {
        this.porcelain = porcelain;
    }

    public Link getGit() {
        return git;
    }

    public void setGit(Link git) {
        this.git = git;
    }

    public Link getCommits() {
        return commits;
    }

    public void setCommits(Link commits) {
        this.commits = commits;
    }

    public Link getBlobs() {
        return blobs;
    }

    public void setBlobs(Link blobs) {
        this.blobs = blobs;
    }

    public Link getBranches() {
        return branches;
    }

    public void setBranches(Link branches) {
        this.branches = branches;
    }

    public Link getTags() {
        return tags;
    }

    public void setTags(Link tags) {
        this.tags = tags;
    }

    public Link getTrees() {
        return trees;
    }

    public void setTrees(Link trees) {
        this.trees = trees;
    }

    public Link getGitCommits() {
        return gitCommits;
    }

    public void setGitCommits(Link gitCommits) {
        this.gitCommits = gitCommits;
    }

    public Link getGitRefs() {
        return gitRefs;
    }

    public void setGitRefs(Link gitRefs) {
        this.gitRefs = gitRefs;
    }

    public Link getGitTags() {
        return gitTags;
    }

    public void setGitTags(Link gitTags) {
        this.gitTags = gitTags;
    }
}
