package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicaRepositorySoapRow: only the members the plugins use. */
public class ReplicaRepositorySoapRow {

    private String repositoryId;

    private String status;

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getStatus() {
        return status;
    }
}
