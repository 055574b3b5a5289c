/*
 * Holds one permission flag per action on a change, each a plain boolean with its own getter and
 * setter, for output as XML or JSON. A new instance has every flag false, because there is no
 * constructor and primitives default to false, so callers set each allowed action one at a time.
 * The setters never check one flag against another: canSubmitAs can be true while canSubmit is
 * false.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order of the flags. The JSON names come from the accessors.
 */
@XmlRootElement
@XmlType(propOrder = { "refVisible", "owner", "canSubmit", "canSubmitAs", "canRebase",
        "canAbandon", "canRestore", "canAddPatchSet", "canEditTopicName", "canEditHashTags",
        "canDeleteSourceBranch", "canDeleteDraft", "canPublish", "canDelete" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ChangeAccess {

    // Every flag is a primitive, so NON_NULL never omits one. An unset flag is emitted as false,
    // so a consumer cannot tell "not computed" from "denied".
    private boolean isRefVisible;
    // The bean property is named "owner", not "isOwner", because the property name comes from the
    // isOwner accessor with its is prefix dropped, not from the field name.
    private boolean isOwner;
    private boolean canSubmit;
    private boolean canSubmitAs;
    private boolean canRebase;
    private boolean canAbandon;
    private boolean canRestore;
    private boolean canAddPatchSet;
    private boolean canEditTopicName;
    private boolean canEditHashTags;
    private boolean canDeleteSourceBranch;
    private boolean canDeleteDraft;
    private boolean canPublish;
    private boolean canDelete;

    // Property names are taken from the accessors, so this pair yields "refVisible", the first
    // name in propOrder. Renaming an accessor means changing propOrder to match.
    public boolean isRefVisible() {
        return isRefVisible;
    }

    public void setRefVisible(boolean isRefVisible) {
        this.isRefVisible = isRefVisible;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    // The is prefix is stripped from isCanSubmit, giving "canSubmit". The same rule names each
    // later flag.
    public boolean isCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    public boolean isCanSubmitAs() {
        return canSubmitAs;
    }

    public void setCanSubmitAs(boolean canSubmitAs) {
        this.canSubmitAs = canSubmitAs;
    }

    public boolean isCanRebase() {
        return canRebase;
    }

    public void setCanRebase(boolean canRebase) {
        this.canRebase = canRebase;
    }

    public boolean isCanAbandon() {
        return canAbandon;
    }

    public void setCanAbandon(boolean canAbandon) {
        this.canAbandon = canAbandon;
    }

    public boolean isCanRestore() {
        return canRestore;
    }

    public void setCanRestore(boolean canRestore) {
        this.canRestore = canRestore;
    }

    public boolean isCanAddPatchSet() {
        return canAddPatchSet;
    }

    public void setCanAddPatchSet(boolean canAddPatchSet) {
        this.canAddPatchSet = canAddPatchSet;
    }

    public boolean isCanEditTopicName() {
        return canEditTopicName;
    }

    public void setCanEditTopicName(boolean canEditTopicName) {
        this.canEditTopicName = canEditTopicName;
    }

    public boolean isCanEditHashTags() {
        return canEditHashTags;
    }

    public void setCanEditHashTags(boolean canEditHashTags) {
        this.canEditHashTags = canEditHashTags;
    }

    public boolean isCanDeleteSourceBranch() {
        return canDeleteSourceBranch;
    }

    public void setCanDeleteSourceBranch(boolean canDeleteSourceBranch) {
        this.canDeleteSourceBranch = canDeleteSourceBranch;
    }

    public boolean isCanDeleteDraft() {
        return canDeleteDraft;
    }

    public void setCanDeleteDraft(boolean canDeleteDraft) {
        this.canDeleteDraft = canDeleteDraft;
    }

    public boolean isCanPublish() {
        return canPublish;
    }

    public void setCanPublish(boolean canPublish) {
        this.canPublish = canPublish;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    // This is the last flag in propOrder. A new flag needs an accessor pair and a propOrder entry,
    // or the XML order and the list of properties no longer agree.
    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
