/*
 * Plain pair of a filename and a commit string, both optional and nested only, with no root
 * element. Null values are left out of JSON, and XML elements follow the filename, commit order.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"filename", "commit"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class HiddenFile {

    private String filename;

    private String commit;

    public HiddenFile() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }
}
