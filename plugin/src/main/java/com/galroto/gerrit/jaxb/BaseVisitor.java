/*
 * Provides a Visitor in which every visit overload ignores its bean and returns null, so a
 * subclass overrides only the element types it acts on and inherits a null result for all others.
 * R is the result type a visit produces and E the exception type it may throw, though none of
 * these defaults throw. None of them reach child elements either, so descending into nested
 * filters is left to an overriding method or to a Traverser.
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
* JAXB object visitor implementation that does nothing for every element. Subclasses can override methods for
* elements they need to act upon.
*/
public class BaseVisitor<R, E extends Throwable> implements Visitor<R, E> {

    @Override
    public R visit(GerritWorkflow bean) throws E {
        // null is the only value these defaults produce, so code that reads R from a visit a
        // subclass did not override must handle null.
        return null;
    }

    @Override
    public R visit(SubmitRule bean) throws E {
        // The default does not touch the rule's filters or voting conditions; a subclass that
        // overrides only the filter visits reaches them only if something else, such as a
        // traverser, passes those children to this visitor.
        return null;
    }

    @Override
    public R visit(ChangeDetailFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(CommitDetailFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(CommitStatsFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(UserFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VotingCondition bean) throws E {
        // As with SubmitRule, the nested vote filters are not reached from here by default.
        return null;
    }

    @Override
    public R visit(VoteAuthorFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteCommitterFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteCountingFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteOwnerFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteRangeFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteSummingFilter bean) throws E {
        return null;
    }

    @Override
    public R visit(VoteVoterFilter bean) throws E {
        return null;
    }

}
