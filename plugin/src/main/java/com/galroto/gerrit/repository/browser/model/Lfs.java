/*
 * Holds optional version, sha and size values. The constructor sets none of them, and each one
 * that stays null is dropped from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"version", "sha", "size"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Lfs {

    private String version;

    private String sha;

    // A boxed Long: when unset it is null and omitted, whereas a primitive long would be written
    // as 0.
    private Long size;

    public Lfs() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
