package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicaRepositorySoapList: only the members the plugins use. */
public class ReplicaRepositorySoapList {

    private ReplicaRepositorySoapRow[] dataRows;

    public ReplicaRepositorySoapRow[] getDataRows() {
        return dataRows;
    }
}
