/*
 * Describes a submodule entry with its id, path, URL and branch, three status flags and an
 * optional TeamForgeProject. Callers fill it through setters. The flags are primitive booleans, so
 * they default to false and always appear in JSON, while unset strings and an unset project are
 * dropped.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "path", "url", "branch", "sameServer", "project", "sameRepository", "broken", "teamForgeProject", "teamForgeRepository", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Submodule {

    private String id;

    private String path;

    private String url;

    private String branch;

    private boolean sameServer;

    private String project;

    private boolean sameRepository;

    private boolean broken;

    // The nested object carries its own "teamforge_project" tag, set by its constructor.
    private TeamForgeProject teamForgeProject;

    private String teamForgeRepository;

    private String _type;

    public static final String TYPE = "submodule";

    // Sets _type to "submodule", so instances made by a deserializer carry the tag too unless the
    // input overrides it.
    public Submodule() {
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public boolean isSameServer() {
        return sameServer;
    }

    public void setSameServer(boolean sameServer) {
        this.sameServer = sameServer;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isSameRepository() {
        return sameRepository;
    }

    public void setSameRepository(boolean sameRepository) {
        this.sameRepository = sameRepository;
    }

    public boolean isBroken() {
        return broken;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public TeamForgeProject getTeamForgeProject() {
        return teamForgeProject;
    }

    public void setTeamForgeProject(TeamForgeProject teamForgeProject) {
        this.teamForgeProject = teamForgeProject;
    }

    public String getTeamForgeRepository() {
        return teamForgeRepository;
    }

    public void setTeamForgeRepository(String teamForgeRepository) {
        this.teamForgeRepository = teamForgeRepository;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // A URL without a scheme or scp-like host ("../other.git") is relative to this server.
    public boolean isRelative() {
        // Only URLs starting with "./" or "../" return true, as "../lib.git" does; "lib.git"
        // returns false, and a null URL returns false instead of throwing.
        return url != null && (url.startsWith("./") || url.startsWith("../"));
    }
}
