/*
 * Holds the votes cast on a patch set together with its author, committer and owner, and checks
 * one voting condition against them. evaluate first keeps only the votes whose category and, when
 * given, value match the condition, then hands that subset and the three users to VotingFilter,
 * which applies the remaining filters and the count and sum bounds.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class VotingDetails {
    private ImmutableSet<VoteDTO> votes;
    private final PatchSetInfoDTO patchSetInfo;
    private final UserDTO owner;

    public ImmutableSet<VoteDTO> getVotes() {
        return votes;
    }

    public UserDTO getAuthor() {
        return patchSetInfo.getAuthor();
    }

    public UserDTO getCommitter() {
        return patchSetInfo.getCommitter();
    }

    public VotingDetails(PatchSetInfoDTO patchSetInfo) {
        // Without a votes set the vote list is empty and the owner is null.
        this(patchSetInfo, null, null);
    }

    public VotingDetails(PatchSetInfoDTO patchSetInfo, 
            VotesSetDTO votesSet, 
            UserDTO owner) {
        this.patchSetInfo = patchSetInfo;
        // A missing votes set becomes an empty set so evaluate can still stream it.
        this.votes = votesSet == null ? ImmutableSet.of() : votesSet.getVotes();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Votes List: " + votes.toString();
    }

    public boolean evaluate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        Set<VoteDTO> actualVotes = getVotes().stream()
            .filter(getPredicate(votingCondition))
            .collect(Collectors.toSet());
        return new VotingFilter(actualVotes, 
                          getAuthor(), 
                          getCommitter(), 
                          owner)
                    .apply(votingCondition);
    }


    private Predicate<VoteDTO> getPredicate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        return new Predicate<VoteDTO>() {
            @Override
            public boolean test(VoteDTO input) {
                Integer value = votingCondition.getValue();
                // Category is compared case-insensitively and a null condition value accepts any
                // vote value: with category Code-Review and value 2, a code-review +2 vote passes
                // and a +1 vote does not.
                return (value == null || value.shortValue() == input.getValue())
                    && votingCondition.getVotingCategory().equalsIgnoreCase(input.getCategory());
            }
        };
    }
}
