/*
 * Describes one blob by sha, size, encoding, data and transfer encoding, plus a type tag and
 * links. The constructor stamps the type tag, and the links object is built on first read, so a
 * fresh Blob always carries its type. Any other field left null is dropped from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"sha", "size", "encoding", "data", "transferEncoding", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Blob {

    private String sha;

    // Boxed, so an unknown size stays null and is omitted instead of being shown as 0.
    private Integer size;

    private String encoding;

    private String data;

    private String transferEncoding;

    private String _type;

    private Links _links;

    // Written into _type by the constructor; set_type can still overwrite it afterwards.
    public static final String TYPE = "blob";

    public Blob() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    // Passing null clears the links, but the next get_links call builds a new empty object again.
    public void set_links(Links _links) {
        this._links = _links;
    }
}
