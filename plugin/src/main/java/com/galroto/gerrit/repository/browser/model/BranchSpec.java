/*
 * Value object pairing a ref pattern with an exclusive flag; it has getters but no setters, and
 * its equality and hash use both fields together.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * A ref pattern that a repository category grants rights on. Equal patterns collapse in the
 * category's set.
 */
@XmlType(propOrder = {"refPattern", "exclusive"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class BranchSpec {

    private String refPattern;

    private boolean exclusive;

    // Leaves refPattern null and exclusive false; equals and hashCode still work with the null
    // pattern.
    public BranchSpec() {
    }

    public BranchSpec(String refPattern, boolean exclusive) {
        this.refPattern = refPattern;
        this.exclusive = exclusive;
    }

    public String getRefPattern() {
        return refPattern;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null, so no separate null check is needed.
        if (!(obj instanceof BranchSpec)) {
            return false;
        }
        BranchSpec other = (BranchSpec) obj;
        // The same pattern with different exclusive flags counts as two distinct specs.
        return exclusive == other.exclusive && Objects.equals(refPattern, other.refPattern);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal specs always hash alike.
        return Objects.hash(refPattern, exclusive);
    }
}
