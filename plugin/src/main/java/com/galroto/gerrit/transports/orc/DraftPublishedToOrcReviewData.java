/*
 * Maps a draft-published event to an open status naming the event's uploader through the shared
 * username-and-email formatter. The time and the creator come from the base class.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.google.inject.Inject;

public class DraftPublishedToOrcReviewData extends AbstractToOrcReviewData<DraftPublishedNotificationEvent> {

    @Inject
    DraftPublishedToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                  GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(DraftPublishedNotificationEvent event) {
        StringBuilder reason = new StringBuilder("Draft published by ")
            .append(PatchSetRelatedToOrcReviewData.formatUsernameAndEmail(
                event.getEvent().uploader.get()));
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, reason.toString());
    }
}
