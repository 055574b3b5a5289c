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
* Interface to implement visitor pattern for JAXB object.
*/
public interface Visitor<R, E extends Throwable> {
    
    /**
     * Declares one visit overload per element type of the workflow tree, generic in the result
     * type R and the exception type E, so the same tree can be evaluated for different kinds of
     * result. The overload is chosen by the bean's compile-time type. Implementations include
     * BaseVisitor, which returns null everywhere, and a Traverser takes a visitor of this type to
     * pass child elements to. Adding an element type needs a new overload here and in every
     * implementation.
     */
    public R visit(GerritWorkflow bean) throws E;
    public R visit(SubmitRule bean) throws E;
    public R visit(ChangeDetailFilter bean) throws E;
    public R visit(CommitDetailFilter bean) throws E;
    public R visit(CommitStatsFilter bean) throws E;
    public R visit(UserFilter bean) throws E;
    public R visit(VotingCondition bean) throws E;
    public R visit(VoteAuthorFilter bean) throws E;
    public R visit(VoteCommitterFilter bean) throws E;
    public R visit(VoteCountingFilter bean) throws E;
    public R visit(VoteOwnerFilter bean) throws E;
    public R visit(VoteRangeFilter bean) throws E;
    public R visit(VoteSummingFilter bean) throws E;
    public R visit(VoteVoterFilter bean) throws E;

}
