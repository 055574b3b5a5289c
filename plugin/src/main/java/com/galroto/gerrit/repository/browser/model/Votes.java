/*
 * Collection tagged "collection" carrying both individual Vote entries and a separate list of
 * VoteSummary totals. The two lists are set independently, so nothing here keeps the totals in
 * step with the votes, and either list is omitted when null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"votes", "voteTotals", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Votes {

    private List<Vote> votes;

    private List<VoteSummary> voteTotals;

    private String _type;

    public static final String TYPE = "collection";

    public Votes() {
        this.set_type(TYPE);
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

    public List<VoteSummary> getVoteTotals() {
        return voteTotals;
    }

    public void setVoteTotals(List<VoteSummary> voteTotals) {
        this.voteTotals = voteTotals;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
