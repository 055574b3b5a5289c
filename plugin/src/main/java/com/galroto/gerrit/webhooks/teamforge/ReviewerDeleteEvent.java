/*
 * Event payload for a removed reviewer, tagged reviewer-deleted. It carries the shared change
 * fields plus the removed reviewer, the account that removed them, a comment and a list of
 * approvals. Values are collected through the Builder, whose build passes them positionally to the
 * private constructor.
 */
package com.galroto.gerrit.webhooks.teamforge;

import java.util.List;

public class ReviewerDeleteEvent extends ChangeEvent {

    public static final String TYPE = "reviewer-deleted";

    public final String comment;
    public final Identity reviewer;
    public final Identity remover;
    public final List<Approval> approvals;

    static class Builder extends ChangeBuilder<Builder> {
        private String comment;
        private Identity reviewer;
        private Identity remover;
        private List<Approval> approvals;

        /**
         * The argument order must match the constructor's. Remover comes before reviewer and both
         * are Identity, so swapping them would still compile but attach each account to the other
         * field. Fields never set arrive as null.
         */
        ReviewerDeleteEvent build() {
            return new ReviewerDeleteEvent(
                    ref,
                    eventCreatedOn,
                    remover,
                    reviewer,
                    comment,
                    approvals,
                    patchSet,
                    change,
                    repository,
                    project);
        }

        Builder withReviewer(Identity reviewer) {
            this.reviewer = reviewer;
            return this;
        }

        Builder withRemover(Identity remover) {
            this.remover = remover;
            return this;
        }

        Builder withComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * The list is stored by reference, so later changes to it show up in the built event.
         */
        Builder withApprovals(List<Approval> approvals) {
            this.approvals = approvals;
            return this;
        }
    }

    private ReviewerDeleteEvent(
            String ref,
            String eventCreatedOn,
            Identity remover,
            Identity reviewer,
            String comment,
            List<Approval> approvals,
            PatchSet patchSet,
            ChangeData change,
            Repository repository,
            TeamForgeProject project) {
        // TYPE is fixed here, so every instance reports reviewer-deleted.
        super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
        this.remover = remover;
        this.reviewer = reviewer;
        this.comment = comment;
        this.approvals = approvals;
    }
}
