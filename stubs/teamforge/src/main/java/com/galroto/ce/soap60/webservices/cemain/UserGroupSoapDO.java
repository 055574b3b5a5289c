package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type UserGroupSoapDO: only the members the plugins use. */
public class UserGroupSoapDO {

    private String fullName;

    public String getFullName() {
        return fullName;
    }
}
