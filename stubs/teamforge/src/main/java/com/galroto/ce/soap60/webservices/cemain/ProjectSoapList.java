package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type ProjectSoapList: only the members the plugins use. */
public class ProjectSoapList {

    private ProjectSoapRow[] dataRows;

    public ProjectSoapRow[] getDataRows() {
        return dataRows;
    }
}
