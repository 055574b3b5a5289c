/*
 * Holds nine boolean access flags for a project, two lists of ProjectGroup and the type tag
 * "project_access". The flags are primitives, so each is always serialized and reads false until
 * set. A freshly built object therefore reports every flag as false rather than as unknown. The
 * group lists start null, are omitted from JSON until set, and are stored by reference without
 * copying. The flags are independent: setting owner does not change ownerAnyRef or visible, so
 * each must be set on its own.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"allRefsAreVisible", "canAddRefs", "canRunReceivePack", "canRunUploadPack", "canUpload", "owner", "ownerAnyRef", "visible", "canPushToAtLeastOneRef", "allGroups", "localGroups", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class ProjectAccess {

    // Defaults to false like every flag below; a setter that is never called leaves its flag
    // reported as false.
    private boolean allRefsAreVisible;

    private boolean canAddRefs;

    private boolean canRunReceivePack;

    private boolean canRunUploadPack;

    private boolean canUpload;

    private boolean owner;

    private boolean ownerAnyRef;

    private boolean visible;

    private boolean canPushToAtLeastOneRef;

    // allGroups and localGroups are separate lists, and nothing here checks how their contents
    // relate.
    private List<ProjectGroup> allGroups;

    private List<ProjectGroup> localGroups;

    private String _type;

    // Written into _type by the constructor, so it is present in output unless set_type replaces
    // it with null.
    public static final String TYPE = "project_access";

    public ProjectAccess() {
        this.set_type(TYPE);
    }

    public boolean isAllRefsAreVisible() {
        return allRefsAreVisible;
    }

    public void setAllRefsAreVisible(boolean allRefsAreVisible) {
        this.allRefsAreVisible = allRefsAreVisible;
    }

    public boolean isCanAddRefs() {
        return canAddRefs;
    }

    public void setCanAddRefs(boolean canAddRefs) {
        this.canAddRefs = canAddRefs;
    }

    public boolean isCanRunReceivePack() {
        return canRunReceivePack;
    }

    public void setCanRunReceivePack(boolean canRunReceivePack) {
        this.canRunReceivePack = canRunReceivePack;
    }

    public boolean isCanRunUploadPack() {
        return canRunUploadPack;
    }

    public void setCanRunUploadPack(boolean canRunUploadPack) {
        this.canRunUploadPack = canRunUploadPack;
    }

    public boolean isCanUpload() {
        return canUpload;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUpload = canUpload;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isOwnerAnyRef() {
        return ownerAnyRef;
    }

    public void setOwnerAnyRef(boolean ownerAnyRef) {
        this.ownerAnyRef = ownerAnyRef;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCanPushToAtLeastOneRef() {
        return canPushToAtLeastOneRef;
    }

    public void setCanPushToAtLeastOneRef(boolean canPushToAtLeastOneRef) {
        this.canPushToAtLeastOneRef = canPushToAtLeastOneRef;
    }

    public List<ProjectGroup> getAllGroups() {
        return allGroups;
    }

    public void setAllGroups(List<ProjectGroup> allGroups) {
        this.allGroups = allGroups;
    }

    public List<ProjectGroup> getLocalGroups() {
        return localGroups;
    }

    public void setLocalGroups(List<ProjectGroup> localGroups) {
        this.localGroups = localGroups;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
