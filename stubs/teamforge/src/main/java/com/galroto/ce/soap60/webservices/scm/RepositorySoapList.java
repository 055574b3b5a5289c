package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type RepositorySoapList: only the members the plugins use. */
public class RepositorySoapList {

    private RepositorySoapRow[] dataRows;

    public RepositorySoapRow[] getDataRows() {
        return dataRows;
    }
}
