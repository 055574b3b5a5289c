/*
 * Describes one version as a number and a deprecated flag, tagged "version". Both are primitives,
 * so an unset instance reads 0 and false, and both are always written, since NON_NULL only drops
 * nulls.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"versionNumber", "deprecated", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Version {

    private int versionNumber;

    private boolean deprecated;

    private String _type;

    public static final String TYPE = "version";

    public Version() {
        this.set_type(TYPE);
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
