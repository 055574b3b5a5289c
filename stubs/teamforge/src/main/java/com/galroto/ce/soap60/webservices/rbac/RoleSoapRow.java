package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleSoapRow: only the members the plugins use. */
public class RoleSoapRow {

    private String id;

    private String title;

    private boolean preventInheritance;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean getPreventInheritance() {
        return preventInheritance;
    }
}
