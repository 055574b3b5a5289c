/*
 * Decides whether a set of votes, already narrowed to one category, satisfies a voting condition.
 * apply turns each author, committer, owner, voter and range filter present in the condition into
 * a predicate, combines them with logical AND, and keeps the votes that pass. The condition then
 * holds only if at least one vote remains and the count and sum of the remaining votes fall within
 * the optional counting and summing bounds. The author, committer and owner given at construction
 * are the users the user filters compare each voter against.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VotingFilter {

    private static Logger LOG = LoggerFactory.getLogger(VotingFilter.class);

    /**
     * Used when the condition has no filters, so every vote is kept.
     */
    private static final Predicate<VoteDTO> ALWAYS_TRUE = new Predicate<VoteDTO>() {
        @Override
        public boolean test(VoteDTO t) {
            return true;
        }
    };
    private Set<VoteDTO> votes;
    private final UserDTO author;
    private final UserDTO committer;
    private final UserDTO owner;

    public VotingFilter(Set<VoteDTO> votes,
            UserDTO author,
            UserDTO committer,
            UserDTO owner) {
        this.votes = votes;
        this.author = author;
        this.committer = committer;
        this.owner = owner;
    }

    public boolean apply(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        Collection<Predicate<VoteDTO>> criterias = getCriterias(votingCondition);
        Set<VoteDTO> filtered = votes.stream().filter(criterias.stream()
                .reduce(Predicate::and)
                .orElse(x -> false))
                .collect(Collectors.toSet());
        // An empty filtered set fails the condition even when the counting and summing bounds
        // would accept zero, for example a null minimum count with a maximum count of 0.
        return anyRemainingRulesExists(filtered) && applyCounting(votingCondition.getVoteCountingFilter(), filtered)
                && applySumming(votingCondition.getVoteSummingFilter(), filtered);
    }

    private Collection<Predicate<VoteDTO>> getCriterias(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        List<Predicate<VoteDTO>> predicates = new ArrayList<>();
        GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter authorFilter = votingCondition.getVoteAuthorFilter();
        if (authorFilter != null) {
            predicates.add(new VoteUserCriteria("Author", author,
                    authorFilter.isIgnoreAuthorVotes(), authorFilter.isIgnoreNonAuthorVotes()));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter committerFilter = votingCondition.getVoteCommitterFilter();
        if (committerFilter != null) {
            predicates.add(new VoteUserCriteria("Committer", committer,
                    committerFilter.isIgnoreCommitterVotes(),
                    committerFilter.isIgnoreNonCommitterVotes()));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter ownerFilter = votingCondition.getVoteOwnerFilter();
        if (ownerFilter != null) {
            predicates.add(new VoteUserCriteria("Owner", owner,
                    ownerFilter.isIgnoreOwnerVotes(), ownerFilter.isIgnoreNonOwnerVotes()));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter = votingCondition.getVoteVoterFilter();
        if (voteVoterFilter != null) {
            predicates.add(new VoteVoterCriteria(voteVoterFilter));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter voteRangeFilter = votingCondition.getVoteRangeFilter();
        if (voteRangeFilter != null) {
            predicates.add(new VoteRangeCriteria(voteRangeFilter));
        }
        // Guarantees the AND chain in apply has at least one predicate.
        if(predicates.isEmpty()) {
            predicates.add(ALWAYS_TRUE);
        }
        return predicates;
    }

    private boolean anyRemainingRulesExists(Set<VoteDTO> v) {
        return !v.isEmpty();
    }

    private boolean applyCounting(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter voteCountingFilter, Set<VoteDTO> v) {
        if (voteCountingFilter == null) {
            return true;
        }
        // Bounds are checked against the number of votes left after filtering; a null min or max
        // leaves that side open.
        return FilterUtils.checkBoundary(voteCountingFilter.getMinCount(),
                voteCountingFilter.getMaxCount(), v.size());
    }

    private boolean applySumming(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter voteSummingFilter, Set<VoteDTO> v) {
        if (voteSummingFilter == null) {
            return true;
        }
        // Example: remaining votes of +2 and -1 sum to 1, which passes a minimum sum of 1.
        return FilterUtils.checkBoundary(voteSummingFilter.getMinSum(), 
                voteSummingFilter.getMaxSum(),
                getSum(v));
    }

    private Integer getSum(Set<VoteDTO> v) {
        int sum = 0;
        for (VoteDTO vote : v) {
            sum += vote.getValue();
        }
        return sum;
    }

    /**
     * Accepts or rejects a vote depending on whether its voter is the given user, under two
     * independent flags: one ignores the user's own votes, the other ignores votes from anyone
     * else.
     */
    private static class VoteUserCriteria implements Predicate<VoteDTO> {
        private final String label;
        private final UserDTO user;
        private final Boolean ignoreUserCondition;
        private final Boolean ignoreNonUserCondition;

        private VoteUserCriteria(String label, UserDTO user,
                Boolean ignoreIdCondition,
                Boolean ignoreNonIdCondition) {
            this.label = label;
            this.user = user;
            this.ignoreUserCondition = ignoreIdCondition;
            this.ignoreNonUserCondition = ignoreNonIdCondition;
        }

        private boolean isNotSetToTrue(Boolean val) {
            // A null flag counts as not set, so an absent setting filters nothing.
            return val == null || val == false;
        }

        @Override
        public boolean test(VoteDTO input) {
            // Both flags are checked independently; with both set, every vote is rejected because
            // a vote cannot both match and not match the user.
            return ignoreUserVotes(ignoreUserCondition, input.getVoter(), false)
                && ignoreUserVotes(ignoreNonUserCondition, input.getVoter(), true);
        }

        private boolean ignoreUserVotes(Boolean condition,
                                 UserDTO voter,
                                 Boolean useNon) {
            // An unset flag accepts the vote without needing either user to be known.
            if(isNotSetToTrue(condition)) {
                return true;
            }
            // If the reference user has no name the flag cannot be evaluated, so the vote is
            // rejected and a warning is logged.
            if(isUnknownUser(user)) {
                LOG.warn(getMsg(useNon, label, label));
                return false;
            }
            if(isUnknownUser(voter)) {
                LOG.error(getMsg(useNon, "Voter", label));
                return false;
            }
            // Names are compared exactly. With useNon false this is true only for other voters,
            // dropping the user's votes; with useNon true it is true only for the user, dropping
            // everyone else's.
            return !(useNon ^ voter.getName().equals(user.getName()));
        }

        private String getMsg(boolean isNon, String u, String rulePart) {
            String non = isNon ? "Non" : "";
            // Example: useNon true and label Owner give the condition name
            // CheckIgnoreNonOwnerVotes in the message.
            return String.format(
                    "There are either zero or more than one gerrit accounts associated with "
                            + "user %s's email address - Condition CheckIgnore%s%sVotes will not "
                            + "be satisfied.",
                    u, non, rulePart);
        }

        private boolean isUnknownUser(UserDTO u) {
            return u == null || Strings.isNullOrEmpty(u.getName());
        }
    }

    private static class VoteVoterCriteria implements Predicate<VoteDTO> {
        private final List<String> voters;
        private final List<String> votersGroups;

        /**
         * Criteria based on the voter's name and the groups the voter
         * belongs to. An empty list of voters or groups puts no
         * restriction on the votes.
         */
        VoteVoterCriteria(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter) {
            voters = voteVoterFilter.getVoter();
            votersGroups = voteVoterFilter.getVoterGroup();
        }

        @Override
        public boolean test(VoteDTO input) {
            // A vote passes only if both the name check and the group check pass.
            return checkVoters(input.getVoter().getName())
                && checkVotersGroup(input.getVoter().getGroups());
        }

        private boolean checkVoters(String voterName) {
            // Exact name match against any listed voter.
            return voters.isEmpty() || voters.stream().filter(Predicate.isEqual(voterName)).findAny().isPresent();
        }

        private boolean checkVotersGroup(ImmutableSet<String> groups) {
            // Passes when the voter shares at least one group with the configured list.
            return votersGroups.isEmpty() || !Sets.intersection(ImmutableSet.copyOf(votersGroups), groups).isEmpty();
        }
    }
    
    /**
     * Keeps votes whose value lies within the configured range, inclusive at both ends, with a
     * null end left open; a lower range of -1 and an upper range of 1 drop a +2 vote.
     */
    private static class VoteRangeCriteria implements Predicate<VoteDTO> {

        private final Integer lowerRange;
        private final Integer upperRange;
        
        public VoteRangeCriteria(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter vrf) {
            this.lowerRange = vrf.getLowerRange();
            this.upperRange = vrf.getUpperRange();
        }
        @Override
        public boolean test(VoteDTO input) {
            Integer value = (int) input.getValue();
            return FilterUtils.checkBoundary(lowerRange, upperRange, value);
        }
        
    }
}
