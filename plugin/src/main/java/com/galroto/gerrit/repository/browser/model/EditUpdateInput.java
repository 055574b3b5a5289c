/*
 * Mutable bean holding up to three path strings (restorePath, oldPath, newPath). JSON and XML
 * binders create it through the no-argument constructor and then fill it through the setters. Any
 * field left null is omitted from JSON output, and XML elements follow the propOrder list.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"restorePath", "oldPath", "newPath"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class EditUpdateInput {

    private String restorePath;

    private String oldPath;

    private String newPath;

    // Left empty because binders create the object first and set each path afterwards, so every
    // field starts null.
    public EditUpdateInput() {
    }

    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }
}
