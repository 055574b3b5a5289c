/*
 * Bean carrying only a quality gate name, with no _type tag; an unset name is null, so the JSON
 * object comes out empty.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"name"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class QualityGateName {

    private String name;

    public QualityGateName() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
