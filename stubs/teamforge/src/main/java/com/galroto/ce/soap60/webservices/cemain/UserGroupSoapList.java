package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type UserGroupSoapList: only the members the plugins use. */
public class UserGroupSoapList {

    private UserGroupSoapRow[] dataRows;

    public UserGroupSoapRow[] getDataRows() {
        return dataRows;
    }
}
