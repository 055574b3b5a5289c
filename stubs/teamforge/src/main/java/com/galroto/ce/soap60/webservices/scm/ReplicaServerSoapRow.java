package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicaServerSoapRow: only the members the plugins use. */
public class ReplicaServerSoapRow {

    private String id;

    public String getId() {
        return id;
    }
}
