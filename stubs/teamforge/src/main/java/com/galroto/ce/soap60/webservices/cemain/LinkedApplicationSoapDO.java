package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type LinkedApplicationSoapDO: only the members the plugins use. */
public class LinkedApplicationSoapDO {

    /** Not read by the plugins; carries the application back to the server on update. */
    private String id;

    private String title;

    private String applicationUrl;

    private String applicationType;

    private boolean singleSignonEnabled;

    public String getTitle() {
        return title;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public boolean getSingleSignonEnabled() {
        return singleSignonEnabled;
    }
}
