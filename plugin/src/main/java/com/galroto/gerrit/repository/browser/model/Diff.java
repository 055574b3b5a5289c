/*
 * Carries raw diff bytes together with an old path; the constructor and setBytes store the array
 * reference itself, so later writes to that array show through getBytes.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"bytes", "oldPath"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Diff {

    private byte[] bytes;

    private String oldPath;

    public Diff(byte[] diff, String oldPath) {
        this.bytes = diff;
        this.oldPath = oldPath;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }
}
