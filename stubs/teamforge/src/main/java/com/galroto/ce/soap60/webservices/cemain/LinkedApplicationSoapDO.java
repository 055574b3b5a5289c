package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type LinkedApplicationSoapDO: only the members the plugins use. */
public class LinkedApplicationSoapDO {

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
