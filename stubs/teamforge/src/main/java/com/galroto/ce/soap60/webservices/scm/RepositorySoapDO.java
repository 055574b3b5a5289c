package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type RepositorySoapDO: only the members the plugins use. */
public class RepositorySoapDO {

    private String id;

    private String systemId;

    private String projectId;

    private String description;

    private String repositoryDirectory;

    private String path;

    private String title;

    private boolean idRequiredOnCommit;

    public String getId() {
        return id;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getDescription() {
        return description;
    }

    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public boolean getIdRequiredOnCommit() {
        return idRequiredOnCommit;
    }
}
