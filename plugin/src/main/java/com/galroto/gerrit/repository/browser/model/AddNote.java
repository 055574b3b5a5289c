/*
 * Request body holding a single message string; with NON_NULL, a message left null is dropped from
 * the JSON output instead of being written as null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"message"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class AddNote {

    private String message;

    public AddNote() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
