package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type LinkedApplicationSoapRow: only the members the plugins use. */
public class LinkedApplicationSoapRow {

    private String id;

    private String title;

    private String applicationUrl;

    private String applicationType;

    /**
     * Gson matches the JSON key singleSignOnEnabled exactly, while LinkedApplicationSoapDO spells
     * it singleSignonEnabled.
     */
    private boolean singleSignOnEnabled;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public boolean getSingleSignOnEnabled() {
        return singleSignOnEnabled;
    }

    public void setSingleSignOnEnabled(boolean singleSignOnEnabled) {
        this.singleSignOnEnabled = singleSignOnEnabled;
    }
}
