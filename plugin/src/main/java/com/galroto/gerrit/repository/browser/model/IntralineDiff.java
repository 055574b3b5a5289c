/*
 * Pairs a kind string with a text fragment, both free-form and set through setters. Null ones are
 * omitted from JSON, so readers must allow for either key being absent.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"kind", "text"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class IntralineDiff {

    private String kind;

    private String text;

    public IntralineDiff() {
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
