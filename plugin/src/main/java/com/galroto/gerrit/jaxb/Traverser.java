/*
 * Declares how a workflow element tree is walked: one traverse overload per element type, each
 * taking the bean and the visitor its child elements are passed to. Traversal is kept apart from
 * visiting, so a Visitor holds the per-type logic while a Traverser decides which children are
 * reached and in what order. Traverser and visitor share the exception type E, so a failure inside
 * a visit passes out of traverse unchanged. The visitor's result type is a wildcard because
 * traverse returns nothing and keeps no visit results.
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
* JAXB object tree traverser interface.
*/
public interface Traverser<E extends Throwable> {

    /**
     * The overload is picked at compile time from the static type of the bean, so a caller must
     * hold the bean as its concrete element type. Adding an element type means adding an overload
     * here, in Visitor and BaseVisitor, and in every Traverser implementation, since each
     * implements the full set.
     */
    public void traverse(GerritWorkflow bean, Visitor<?, E> visitor) throws E;
    public void traverse(SubmitRule bean, Visitor<?, E> visitor) throws E;
    public void traverse(ChangeDetailFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(CommitDetailFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(CommitStatsFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(UserFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VotingCondition bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteAuthorFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteCommitterFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteCountingFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteOwnerFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteRangeFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteSummingFilter bean, Visitor<?, E> visitor) throws E;
    public void traverse(VoteVoterFilter bean, Visitor<?, E> visitor) throws E;

}
