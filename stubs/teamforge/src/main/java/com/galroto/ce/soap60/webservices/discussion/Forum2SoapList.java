package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type Forum2SoapList: only the members the plugins use. */
public class Forum2SoapList {

    private Forum2SoapRow[] dataRows;

    public Forum2SoapRow[] getDataRows() {
        return dataRows;
    }
}
