/*
 * Bean holding only a topic string, with no _type tag; when it is unset, the JSON object is empty
 * because NON_NULL drops the null field.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"topic"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Topic {

    private String topic;

    public Topic() {
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
