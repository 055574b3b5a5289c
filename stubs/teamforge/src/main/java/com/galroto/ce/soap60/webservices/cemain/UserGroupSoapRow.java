package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type UserGroupSoapRow: only the members the plugins use. */
public class UserGroupSoapRow {

    private String id;

    private String fullName;

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }
}
