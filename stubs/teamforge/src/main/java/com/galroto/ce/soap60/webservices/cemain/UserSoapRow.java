/*
 * With no setters, values come only from Gson filling the fields by name from the server's JSON.
 */
package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type UserSoapRow: only the members the plugins use. */
public class UserSoapRow {

    private String userName;

    private String email;

    private String fullName;

    private String alternateEmail1;

    private String alternateEmail2;

    private String alternateEmail3;

    private String organization;

    private String status;

    private String timeZone;

    private boolean restrictedUser;

    private boolean superUser;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAlternateEmail1() {
        return alternateEmail1;
    }

    public String getAlternateEmail2() {
        return alternateEmail2;
    }

    public String getAlternateEmail3() {
        return alternateEmail3;
    }

    public String getOrganization() {
        return organization;
    }

    public String getStatus() {
        return status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean getRestrictedUser() {
        return restrictedUser;
    }

    public boolean getSuperUser() {
        return superUser;
    }
}
