package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicaDataSoapDO: only the members the plugins use. */
public class ReplicaDataSoapDO {

    private String id;

    private String hostname;

    private int port;

    private int consolePort;

    private boolean ssl;

    public String getId() {
        return id;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public int getConsolePort() {
        return consolePort;
    }

    public boolean getSsl() {
        return ssl;
    }
}
