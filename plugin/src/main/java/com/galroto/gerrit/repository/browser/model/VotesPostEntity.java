/*
 * A plain bean that carries a list of votes and an optional message as a JSON or XML body. The
 * properties are serialized in the order votes, then message, and a null property is left out of
 * the JSON output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"votes", "message"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class VotesPostEntity {

    private List<VotePostEntity> votes;

    private String message;

    public VotesPostEntity() {
    }

    public List<VotePostEntity> getVotes() {
        return votes;
    }

    public void setVotes(List<VotePostEntity> votes) {
        this.votes = votes;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
