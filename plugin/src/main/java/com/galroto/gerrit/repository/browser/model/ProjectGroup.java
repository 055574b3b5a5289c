/*
 * Plain bean pairing a group's uuid with its name; either stays null until set and is then omitted
 * from JSON, and propOrder puts uuid before name in XML.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"uuid", "name"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class ProjectGroup {

    private String uuid;

    private String name;

    public ProjectGroup() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
