package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type Forum2SoapRow: only the members the plugins use. */
public class Forum2SoapRow {

    private String id;

    private String title;

    private String projectId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getProjectId() {
        return projectId;
    }
}
