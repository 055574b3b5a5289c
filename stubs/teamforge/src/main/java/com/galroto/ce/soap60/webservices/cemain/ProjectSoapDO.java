package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type ProjectSoapDO: only the members the plugins use. */
public class ProjectSoapDO {

    private String path;

    private String title;

    private String parentProjectId;

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getParentProjectId() {
        return parentProjectId;
    }
}
