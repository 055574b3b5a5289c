/*
 * Outgoing event for a comment added to a change, tagged comment-added. It carries the author, the
 * comment text and a list of approvals on top of the common change fields. The nested Builder is
 * the only way to create it.
 */
package com.galroto.gerrit.webhooks.teamforge;

import java.util.List;

public class CommentAddEvent extends ChangeEvent {

  public static final String TYPE = "comment-added";

  public final Identity author;
  public final String comment;
  public final List<Approval> approvals;

  /**
   * Adds comment, author and approvals to the inherited change and common setters.
   */
  static class Builder extends ChangeBuilder<Builder> {

    private String comment;
    private Identity author;
    private List<Approval> approvals;

    /**
     * The approvals list is passed on as set, so it is null when the source had no approvals
     * array, as ApprovalsTransformer returns.
     */
    CommentAddEvent build() {
      return new CommentAddEvent(ref, eventCreatedOn, author, comment, approvals, patchSet, change, repository, project);
    }

    CommentAddEvent.Builder withAuthor(Identity author) {
      this.author = author;
      return this;
    }

    CommentAddEvent.Builder withComment(String comment) {
      this.comment = comment;
      return this;
    }

    CommentAddEvent.Builder withApprovals(List<Approval> approvals) {
      this.approvals = approvals;
      return this;
    }
  }

  /**
   * The third parameter is stored in the author field.
   */
  private CommentAddEvent(String ref,
      String eventCreatedOn,
      Identity restorer,
      String comment,
      List<Approval> approvals,
      PatchSet patchSet,
      ChangeData change,
      Repository repository,
      TeamForgeProject project) {
    super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
    this.author = restorer;
    this.comment = comment;
    // The list reference is stored, not copied, so later changes to the caller's list show through
    // this field.
    this.approvals = approvals;
  }
}
