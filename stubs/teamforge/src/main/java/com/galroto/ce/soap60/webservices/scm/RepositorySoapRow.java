package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type RepositorySoapRow: only the members the plugins use. */
public class RepositorySoapRow {

    private String id;

    private String repositoryPath;

    private String path;

    public String getId() {
        return id;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public String getPath() {
        return path;
    }
}
