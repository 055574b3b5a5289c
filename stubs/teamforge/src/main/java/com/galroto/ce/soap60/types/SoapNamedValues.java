package com.galroto.ce.soap60.types;

/** Stands in for the TeamForge SOAP SDK type SoapNamedValues: only the members the plugins use. */
public class SoapNamedValues {

    private String[] names;

    private String[] values;

    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
