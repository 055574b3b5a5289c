/*
 * A single link with an href and an optional templated flag. The one-argument constructor sets
 * only href and leaves templated null, which JSON omits. Because templated is a Boolean, an absent
 * flag stays distinct from false.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"href", "templated"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Link {

    private String href;

    private Boolean templated;

    public Link() {
    }

    public Link(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public Boolean getTemplated() {
        return templated;
    }

    public void setTemplated(Boolean templated) {
        this.templated = templated;
    }
}
