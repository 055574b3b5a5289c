/*
 * Root-level wrapper around one message string, set through setMessage after the no-argument
 * constructor. When the message is null, the JSON form is an empty object.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"message"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Message {

    private String message;

    public Message() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
