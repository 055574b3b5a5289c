package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleCluster2SoapRow: only the members the plugins use. */
public class RoleCluster2SoapRow {

    private String roleId;

    private String userClass;

    public String getRoleId() {
        return roleId;
    }

    public String getUserClass() {
        return userClass;
    }
}
