package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type RepositoryParameter2SoapDO: only the members the plugins use. */
public class RepositoryParameter2SoapDO {

    private String paramKey;

    private String paramValue;

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
