/*
 * Turns a reviewer-added notification into an open ORC review status whose text names the added
 * reviewer; the rest of the conversion comes from AbstractToOrcReviewData.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;

public class ReviewerAddedToOrcReviewData
    extends AbstractToOrcReviewData<ReviewerAddedNotificationEvent> {

  @Inject
  ReviewerAddedToOrcReviewData(
      PatchSetRelatedToOrcReviewData dataTransformer,
      GerritToOrcEventTimeConverter toOrcDateConverter) {
    super(dataTransformer, toOrcDateConverter);
  }

  @Override
  protected OrcReviewData.Status provideStatus(ReviewerAddedNotificationEvent event) {
    // Casts the wrapped event, so it must be a ReviewerAddedEvent; any other type throws
    // ClassCastException.
    AccountAttribute reviewer = ((ReviewerAddedEvent) event.getEvent()).reviewer.get();
    return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
        String.format("Reviewer %s was added", PatchSetRelatedToOrcReviewData.formatUsernameAndEmail(reviewer)));
  }
}
