/*
 * Identifies a project by id and path and is tagged "teamforge_project" by its constructor. It is
 * nested inside Submodule, and an unset id or path is omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "path", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class TeamForgeProject {

    private String id;

    private String path;

    private String _type;

    public static final String TYPE = "teamforge_project";

    public TeamForgeProject() {
        this.set_type(TYPE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
