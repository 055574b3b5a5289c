package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type TopicSoapDO: only the members the plugins use. */
public class TopicSoapDO {

    private String id;

    public String getId() {
        return id;
    }
}
