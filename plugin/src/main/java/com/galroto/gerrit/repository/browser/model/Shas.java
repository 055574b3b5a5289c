/*
 * Holds six commit-id strings for a change set: its source and target branches, their common
 * ancestor and the two branch heads. Each field is a plain String set on its own, and nothing here
 * checks that the values are ids or agree with one another. Any field left null is omitted from
 * JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists all six properties, so a new field must be added here too, or JAXB rejects the
 * mapping.
 */
@XmlType(propOrder = {"changeSet", "changeSetSourceBranch", "changeSetTargetBranch", "commonAncestor", "sourceBranchHead", "targetBranchHead"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Shas {

    private String changeSet;

    private String changeSetSourceBranch;

    private String changeSetTargetBranch;

    private String commonAncestor;

    private String sourceBranchHead;

    private String targetBranchHead;

    public Shas() {
    }

    public String getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(String changeSet) {
        this.changeSet = changeSet;
    }

    public String getChangeSetSourceBranch() {
        return changeSetSourceBranch;
    }

    public void setChangeSetSourceBranch(String changeSetSourceBranch) {
        this.changeSetSourceBranch = changeSetSourceBranch;
    }

    public String getChangeSetTargetBranch() {
        return changeSetTargetBranch;
    }

    public void setChangeSetTargetBranch(String changeSetTargetBranch) {
        this.changeSetTargetBranch = changeSetTargetBranch;
    }

    public String getCommonAncestor() {
        return commonAncestor;
    }

    public void setCommonAncestor(String commonAncestor) {
        this.commonAncestor = commonAncestor;
    }

    public String getSourceBranchHead() {
        return sourceBranchHead;
    }

    public void setSourceBranchHead(String sourceBranchHead) {
        this.sourceBranchHead = sourceBranchHead;
    }

    public String getTargetBranchHead() {
        return targetBranchHead;
    }

    public void setTargetBranchHead(String targetBranchHead) {
        this.targetBranchHead = targetBranchHead;
    }
}
