/*
 * Declares how a walker moves through the access-rights model, with 24 traverse overloads, one for
 * each class listed here. Each takes a node and a Visitor that shares the walker's exception type
 * E. Nothing is returned, so anything a walk gathers must be kept in the visitor or elsewhere.
 */
package com.galroto.gerrit.accessrights;

public interface Traverser<E extends Throwable> {

	/**
	 * The visitor's result type is a wildcard, so a traverser accepts visitors of any result type
	 * as long as their exception type is E.
	 */
	public void traverse(AccessRightsGroup aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(BasicAccessRight aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritAbandon aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritCodeReview aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritCreateReference aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritDeleteDrafts aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritEditTopicName aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritForgeAuthorIdentity aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritForgeCommitterIdentity aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritForgeServerIdentity aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritOwner aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritPublishDrafts aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritPush aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritPushAnnotatedTag aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritPushMerges aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritPushSignedTag aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritRead aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritRebase aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritRemoveReviewer aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritSubmit aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritVerify aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(GerritViewDrafts aField, Visitor<?, E> aVisitor) throws E;

	/**
	 * The overload is chosen at compile time from the argument's static type, and there is none
	 * for Visitable or Object, so callers must hold the concrete class.
	 */
	public void traverse(RepoCategory aField, Visitor<?, E> aVisitor) throws E;

	public void traverse(TeamForgeGerritMapping aField, Visitor<?, E> aVisitor) throws E;
}
