/*
 * Request body with a single revision string, stored without parsing or checks; when null it is
 * left out of JSON output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"revision"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CreateBranch {

    private String revision;

    public CreateBranch() {
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
