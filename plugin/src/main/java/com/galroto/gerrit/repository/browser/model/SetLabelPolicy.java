/*
 * Bean with one enabled flag; as a primitive boolean it defaults to false and is never null, so
 * NON_NULL never drops it from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"enabled"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class SetLabelPolicy {

    private boolean enabled;

    public SetLabelPolicy() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
