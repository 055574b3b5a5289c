/*
 * Request body with a single onBehalfOf string, filled through the no-argument constructor and the
 * setter. When that string is null, the JSON form is an empty object.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"onBehalfOf"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class MergeChange {

    private String onBehalfOf;

    public MergeChange() {
    }

    public String getOnBehalfOf() {
        return onBehalfOf;
    }

    public void setOnBehalfOf(String onBehalfOf) {
        this.onBehalfOf = onBehalfOf;
    }
}
