/*
 * A refspec string and a path string, nested only. Both start null and are set independently, so
 * an instance can hold one without the other, and the missing one is left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"refspec", "path"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class ParsedPath {

    private String refspec;

    private String path;

    public ParsedPath() {
    }

    public String getRefspec() {
        return refspec;
    }

    public void setRefspec(String refspec) {
        this.refspec = refspec;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
