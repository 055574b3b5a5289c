/*
 * Holds addition, deletion and total counts as primitive longs. Unset counts read 0 and are always
 * written, since NON_NULL cannot omit primitives, and total is stored as given rather than
 * computed from the other two.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"additions", "deletions", "total"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Stats {

    private long additions;

    private long deletions;

    private long total;

    public Stats() {
    }

    public long getAdditions() {
        return additions;
    }

    public void setAdditions(long additions) {
        this.additions = additions;
    }

    public long getDeletions() {
        return deletions;
    }

    public void setDeletions(long deletions) {
        this.deletions = deletions;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
