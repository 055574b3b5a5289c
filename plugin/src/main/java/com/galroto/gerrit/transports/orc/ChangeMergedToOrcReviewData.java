/*
 * Maps a merge event to a submitted status naming the submitter. It builds the review data first
 * and then drops the cached merge commits stored under the change's key.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.google.inject.Inject;

public class ChangeMergedToOrcReviewData extends AbstractToOrcReviewData<ChangeMergedNotificationEvent> {

    private final MergeCommitsCache mergeCommitsCache;

    @Inject
    ChangeMergedToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                GerritToOrcEventTimeConverter toOrcDateConverter,
                                MergeCommitsCache mergeCommitsCache) {
        super(dataTransformer, toOrcDateConverter);
        this.mergeCommitsCache = mergeCommitsCache;
    }

    @Override
    public OrcReviewData apply(ChangeMergedNotificationEvent input) {
        // The data is built before invalidation, so the cache entry for this change is dropped
        // only after conversion succeeded. An exception in super.apply leaves the entry in place.
        OrcReviewData data = super.apply(input);
        mergeCommitsCache.invalidateByChangeId(input.getEvent().getChangeKey().get());
        return data;
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeMergedNotificationEvent event) {
        // The submitter is formatted by the same username-and-email helper as the other mappers,
        // so status texts share one format.
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.submitted, "Change merged by " +
            PatchSetRelatedToOrcReviewData.formatUsernameAndEmail(event.getEvent().submitter.get()));
    }

}
