package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type UserSoapList: only the members the plugins use. */
public class UserSoapList {

    private UserSoapRow[] dataRows;

    public UserSoapRow[] getDataRows() {
        return dataRows;
    }
}
