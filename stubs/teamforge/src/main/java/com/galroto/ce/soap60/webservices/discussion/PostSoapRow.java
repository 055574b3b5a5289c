package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type PostSoapRow: only the members the plugins use. */
public class PostSoapRow {

    private String id;

    public String getId() {
        return id;
    }
}
