package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleSoapList: only the members the plugins use. */
public class RoleSoapList {

    private RoleSoapRow[] dataRows;

    public RoleSoapRow[] getDataRows() {
        return dataRows;
    }
}
