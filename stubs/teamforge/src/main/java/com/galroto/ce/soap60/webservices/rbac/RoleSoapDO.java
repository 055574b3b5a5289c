package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleSoapDO: only the members the plugins use. */
public class RoleSoapDO {

    private String id;

    private String title;

    private String projectId;

    private String roleType;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getRoleType() {
        return roleType;
    }
}
