package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleClusterSoapRow: only the members the plugins use. */
public class RoleClusterSoapRow {

    private String operationClusterName;

    private String folderId;

    public String getOperationClusterName() {
        return operationClusterName;
    }

    public void setOperationClusterName(String operationClusterName) {
        this.operationClusterName = operationClusterName;
    }

    public String getFolderId() {
        return folderId;
    }
}
