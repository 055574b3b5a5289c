/*
 * Carries a policy name and an enabled flag, stamped with the type tag "label_scores_copy_policy"
 * by both constructors. The two-argument constructor fills everything at once. The no-argument one
 * serves binders that populate the object through setters.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"policy", "enabled", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class LabelScoresCopyPolicy {

    private String policy;

    // A primitive, so it is always serialized. On an object built by the no-argument constructor
    // it reads false until setEnabled is called.
    private boolean enabled;

    private String _type;

    public static final String TYPE = "label_scores_copy_policy";

    public LabelScoresCopyPolicy() {
        this.set_type(TYPE);
    }

    // Sets _type just as the default constructor does, so both ways of building the object give
    // the same tag.
    public LabelScoresCopyPolicy(String policy, boolean enabled) {
        this.set_type(TYPE);
        this.policy = policy;
        this.enabled = enabled;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
