package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type Repository2SoapDO: only the members the plugins use. */
public class Repository2SoapDO {

    private String id;

    private String systemId;

    private String projectId;

    private String description;

    private String repositoryDirectory;

    private String path;

    private String title;

    private boolean idRequiredOnCommit;

    private RepositoryParameter2SoapDO[] parameters;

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

    public RepositoryParameter2SoapDO[] getParameters() {
        return parameters;
    }

    public void setParameters(RepositoryParameter2SoapDO[] parameters) {
        this.parameters = parameters;
    }
}
