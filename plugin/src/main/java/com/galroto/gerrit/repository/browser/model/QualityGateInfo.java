/*
 * Mutable bean describing a quality gate by name, description and an xml text. The no-argument
 * constructor stamps _type with TYPE, so every instance starts tagged "quality_gate", including
 * one built by a deserializer.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"name", "description", "xml", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class QualityGateInfo {

    private String name;

    private String description;

    private String xml;

    private String _type;

    public static final String TYPE = "quality_gate";

    public QualityGateInfo() {
        this.set_type(TYPE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String get_type() {
        return _type;
    }

    // This can overwrite the tag; a null here drops _type from JSON output under NON_NULL.
    public void set_type(String _type) {
        this._type = _type;
    }
}
