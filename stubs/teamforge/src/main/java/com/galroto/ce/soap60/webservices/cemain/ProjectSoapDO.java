package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type ProjectSoapDO: only the members the plugins use. */
public class ProjectSoapDO {

    private String path;

    public String getPath() {
        return path;
    }
}
