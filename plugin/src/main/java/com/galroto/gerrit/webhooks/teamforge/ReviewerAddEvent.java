/*
 * Event payload for an added reviewer: the shared change fields plus the reviewer's Identity,
 * tagged with the type string reviewer-added.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class ReviewerAddEvent extends ChangeEvent {

    public static final String TYPE = "reviewer-added";

    public final Identity reviewer;

    static class Builder extends ChangeBuilder<Builder> {
        private Identity reviewer;

        /**
         * Builder fields left unset, the reviewer included, are passed on as null; build does not
         * validate them.
         */
        ReviewerAddEvent build() {
            return new ReviewerAddEvent(
                    ref,
                    eventCreatedOn,
                    reviewer,
                    patchSet,
                    change,
                    repository,
                    project);
        }

        Builder withReviewer(Identity reviewer) {
            this.reviewer = reviewer;
            return this;
        }
    }

    private ReviewerAddEvent(
            String ref,
            String eventCreatedOn,
            Identity reviewer,
            PatchSet patchSet,
            ChangeData change,
            Repository repository,
            TeamForgeProject project) {
        // TYPE is fixed here, so every instance reports reviewer-added.
        super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
        this.reviewer = reviewer;
    }
}
