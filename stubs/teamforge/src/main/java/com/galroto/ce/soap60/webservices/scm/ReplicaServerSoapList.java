package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicaServerSoapList: only the members the plugins use. */
public class ReplicaServerSoapList {

    private ReplicaServerSoapRow[] dataRows;

    public ReplicaServerSoapRow[] getDataRows() {
        return dataRows;
    }
}
