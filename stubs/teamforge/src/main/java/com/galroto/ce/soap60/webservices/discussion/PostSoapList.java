package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type PostSoapList: only the members the plugins use. */
public class PostSoapList {

    private PostSoapRow[] dataRows;

    public PostSoapRow[] getDataRows() {
        return dataRows;
    }
}
