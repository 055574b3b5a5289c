/*
 * Wraps a Gerrit reviewer-added event as a review notification, taking project and user from
 * PatchSetRelatedEvent and orchestration data from an injected converter. Factory lets assisted
 * injection pass in the Gerrit event.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.galroto.gerrit.transports.orc.ReviewerAddedToOrcReviewData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ReviewerAddedNotificationEvent extends
    PatchSetRelatedEvent<ReviewerAddedEvent> {
  private final ReviewerAddedToOrcReviewData converter;

  @Inject
  ReviewerAddedNotificationEvent(
      GerritPersonIdentProvider defaultGerritNameProvider,
      ReviewerAddedToOrcReviewData converter,
      @Assisted ReviewerAddedEvent event) {
    super(event, defaultGerritNameProvider);
    this.converter = converter;
  }

  public Optional<OrcData> getOrcData() {
    // fromNullable maps a null converter result to absent, so callers check presence instead of
    // handling null.
    return Optional.fromNullable(converter.apply(this));
  }

  public interface Factory {
    ReviewerAddedNotificationEvent create(ReviewerAddedEvent event);
  }
}
