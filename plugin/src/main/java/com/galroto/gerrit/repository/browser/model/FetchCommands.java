/*
 * Holds a name, a url, a ref and a string-to-string map of commands, serialized with nulls omitted
 * and in the propOrder sequence. It has no @XmlRootElement, so in XML it can only appear nested
 * inside another element.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"name", "url", "ref", "commands"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class FetchCommands {

    private String name;

    private String url;

    private String ref;

    // setCommands stores the map as given, without a copy, so later changes to the caller's map
    // show here. An empty map is still written; only null is left out.
    private Map<String,String> commands;

    public FetchCommands() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public Map<String,String> getCommands() {
        return commands;
    }

    public void setCommands(Map<String,String> commands) {
        this.commands = commands;
    }
}
