/*
 * Pair of ahead and behind counts, written in that order; both are primitives, so NON_NULL never
 * drops them and an unset count shows as 0.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"ahead", "behind"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class BranchDivergence implements Serializable {

    private int ahead;

    private int behind;

    public BranchDivergence() {
    }

    public int getAhead() {
        return ahead;
    }

    public void setAhead(int ahead) {
        this.ahead = ahead;
    }

    public int getBehind() {
        return behind;
    }

    public void setBehind(int behind) {
        this.behind = behind;
    }

    // Declared explicitly so Java serialization does not derive one from the class shape.
    private static final long serialVersionUID = 1L;
}
