package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type LinkedApplicationSoapList: only the members the plugins use. */
public class LinkedApplicationSoapList {

    private LinkedApplicationSoapRow[] dataRows;

    public LinkedApplicationSoapRow[] getDataRows() {
        return dataRows;
    }
}
