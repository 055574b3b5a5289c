/*
 * Declares one visit overload for each model class, each returning R and able to throw E, so each
 * visitor chooses its own result type and checked exception type.
 */
package com.galroto.gerrit.accessrights;

public interface Visitor<R, E extends Throwable> {

	public R visit(AccessRightsGroup aField) throws E;

	public R visit(BasicAccessRight aField) throws E;

	public R visit(GerritAbandon aField) throws E;

	public R visit(GerritCodeReview aField) throws E;

	public R visit(GerritCreateReference aField) throws E;

	public R visit(GerritDeleteDrafts aField) throws E;

	public R visit(GerritEditTopicName aField) throws E;

	public R visit(GerritForgeAuthorIdentity aField) throws E;

	public R visit(GerritForgeCommitterIdentity aField) throws E;

	public R visit(GerritForgeServerIdentity aField) throws E;

	public R visit(GerritOwner aField) throws E;

	public R visit(GerritPublishDrafts aField) throws E;

	public R visit(GerritPush aField) throws E;

	public R visit(GerritPushAnnotatedTag aField) throws E;

	public R visit(GerritPushMerges aField) throws E;

	public R visit(GerritPushSignedTag aField) throws E;

	public R visit(GerritRead aField) throws E;

	public R visit(GerritRebase aField) throws E;

	public R visit(GerritRemoveReviewer aField) throws E;

	public R visit(GerritSubmit aField) throws E;

	public R visit(GerritVerify aField) throws E;

	public R visit(GerritViewDrafts aField) throws E;

	/**
	 * RepoCategory.accept reaches this overload because visit(this) is resolved against the static
	 * type RepoCategory; another class's accept must pass itself the same way for its own overload
	 * to run.
	 */
	public R visit(RepoCategory aField) throws E;

	public R visit(TeamForgeGerritMapping aField) throws E;
}
