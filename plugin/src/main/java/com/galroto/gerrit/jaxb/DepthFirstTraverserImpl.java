/*
 * Walks a GerritWorkflow tree top-down, passing each child element to the same visitor through the
 * child's accept method. The workflow hands over its submit rules in list order, each submit rule
 * its four optional single filters and then its voting conditions, and each voting condition its
 * seven optional vote filters. The filter types have empty traverse methods, so traversal stops at
 * them. The traverser calls no visit method itself and collects no results. Whether a node's visit
 * happens before or after its children depends on how accept and the visitor combine with it. An
 * exception of type E thrown by any child ends the walk and skips the remaining siblings.
 */
package com.galroto.gerrit.jaxb;

import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.ChangeDetailFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.CommitDetailFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.CommitStatsFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.UserFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter;

/**
* JAXB object tree depth-first traverser implementation.
*/
public class DepthFirstTraverserImpl<E extends Throwable> implements Traverser<E> {

    @Override
    public void traverse(GerritWorkflow bean, Visitor<?, E> visitor) throws E {
        // Rules are handed over in list order, so an empty list reaches nothing, and a visitor
        // that keeps state across rules sees them in document order.
        for (final SubmitRule _bean: bean.getSubmitRule()) {
            _bean.accept(visitor);
        }
    }

    @Override
    public void traverse(SubmitRule bean, Visitor<?, E> visitor) throws E {
		// Each filter is an optional single element, so it is null when absent and the check
		// prevents a NullPointerException from accept. The fixed order is change detail, commit
		// detail, commit stats, user, and only then the voting conditions.
		if (bean.getChangeDetailFilter() != null)
            bean.getChangeDetailFilter().accept(visitor);
		if (bean.getCommitDetailFilter() != null)
            bean.getCommitDetailFilter().accept(visitor);
		if (bean.getCommitStatsFilter() != null)
            bean.getCommitStatsFilter().accept(visitor);
		if (bean.getUserFilter() != null)
            bean.getUserFilter().accept(visitor);
        // Voting conditions are a repeated element and are handed over after all four filters, in
        // list order.
        for (final VotingCondition _bean: bean.getVotingCondition()) {
            _bean.accept(visitor);
        }
    }

    /**
     * The filter types are leaves here, with nothing below them to pass on; if one of them gains
     * child elements, this method must hand those on or they will never be reached.
     */
    @Override
    public void traverse(ChangeDetailFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(CommitDetailFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(CommitStatsFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(UserFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VotingCondition bean, Visitor<?, E> visitor) throws E {
		// Same null-skip as for the rule filters, in a fixed order that visitors depending on
		// order will see: voter, author, counting, summing, range, committer, owner.
		if (bean.getVoteVoterFilter() != null)
            bean.getVoteVoterFilter().accept(visitor);
		if (bean.getVoteAuthorFilter() != null)
            bean.getVoteAuthorFilter().accept(visitor);
		if (bean.getVoteCountingFilter() != null)
            bean.getVoteCountingFilter().accept(visitor);
		if (bean.getVoteSummingFilter() != null)
            bean.getVoteSummingFilter().accept(visitor);
		if (bean.getVoteRangeFilter() != null)
            bean.getVoteRangeFilter().accept(visitor);
		if (bean.getVoteCommitterFilter() != null)
            bean.getVoteCommitterFilter().accept(visitor);
		if (bean.getVoteOwnerFilter() != null)
            bean.getVoteOwnerFilter().accept(visitor);
    }

    @Override
    public void traverse(VoteAuthorFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteCommitterFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteCountingFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteOwnerFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteRangeFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteSummingFilter bean, Visitor<?, E> visitor) throws E {
    }

    @Override
    public void traverse(VoteVoterFilter bean, Visitor<?, E> visitor) throws E {
    }

}
