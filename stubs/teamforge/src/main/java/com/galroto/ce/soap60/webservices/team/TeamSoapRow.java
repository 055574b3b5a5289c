package com.galroto.ce.soap60.webservices.team;

/** Stands in for the TeamForge SOAP SDK type TeamSoapRow: only the members the plugins use. */
public class TeamSoapRow {

    private String id;

    private String title;

    private String projectId;

    private String[] memberUserNames;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getProjectId() {
        return projectId;
    }

    public String[] getMemberUserNames() {
        return memberUserNames;
    }
}
