/*
 * Counts contributions for a contributor identified by name and email, and gives contributors a
 * sort order. The counter starts at 0 and grows through incrementContributions or is set directly;
 * email plays no part in ordering.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"name", "email", "contributions", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Contributor implements Comparable<Contributor> {

    private String name;

    private String email;

    private int contributions;

    private String _type;

    public static final String TYPE = "contributor";

    public Contributor() {
        this.set_type(TYPE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getContributions() {
        return contributions;
    }

    public void setContributions(int contributions) {
        this.contributions = contributions;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public void incrementContributions() {
        contributions++;
    }

    // Most contributions first, then by name.
    @Override
    public int compareTo(Contributor other) {
        // Arguments are swapped to sort descending: with this at 5 and other at 3, compare(3, 5)
        // is negative, so this comes first.
        int c = Integer.compare(other.contributions, contributions);
        // String.valueOf turns a null name into the text null, so nameless contributors sort under
        // that text instead of throwing; equal counts and names compare as 0 even when emails
        // differ.
        return c != 0 ? c : String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
