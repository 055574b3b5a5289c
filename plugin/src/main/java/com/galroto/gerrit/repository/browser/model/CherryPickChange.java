/*
 * Request body naming a destination and a message; both are plain strings with no checks here, and
 * either one left null is omitted when the object is written back as JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"destination", "message"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CherryPickChange {

    private String destination;

    private String message;

    public CherryPickChange() {
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
