package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleCluster2SoapList: only the members the plugins use. */
public class RoleCluster2SoapList {

    private RoleCluster2SoapRow[] dataRows;

    public RoleCluster2SoapRow[] getDataRows() {
        return dataRows;
    }
}
