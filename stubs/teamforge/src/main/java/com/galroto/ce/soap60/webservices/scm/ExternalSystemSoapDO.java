package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.types.SoapNamedValues;

/** Stands in for the TeamForge SOAP SDK type ExternalSystemSoapDO: only the members the plugins use. */
public class ExternalSystemSoapDO {

    private String id;

    private SoapNamedValues adapterParams;

    private String systemDescription;

    public String getId() {
        return id;
    }

    public SoapNamedValues getAdapterParams() {
        return adapterParams;
    }

    public void setAdapterParams(SoapNamedValues adapterParams) {
        this.adapterParams = adapterParams;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public void setSystemDescription(String systemDescription) {
        this.systemDescription = systemDescription;
    }
}
