package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleClusterSoapList: only the members the plugins use. */
public class RoleClusterSoapList {

    private RoleClusterSoapRow[] dataRows;

    public RoleClusterSoapRow[] getDataRows() {
        return dataRows;
    }

    public void setDataRows(RoleClusterSoapRow[] dataRows) {
        this.dataRows = dataRows;
    }
}
