/*
 * Wraps a Gerrit comment-added event as a review notification whose project and user come from
 * PatchSetRelatedEvent. Its orchestration payload is built by an injected converter, and Factory
 * lets assisted injection pass in the event.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.CommentAddedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class CommentAddedNotificationEvent extends
    PatchSetRelatedEvent<CommentAddedEvent> {
  private final CommentAddedToOrcReviewData converter;

  @Inject
  CommentAddedNotificationEvent(
      GerritPersonIdentProvider defaultGerritNameProvider,
      CommentAddedToOrcReviewData converter, @Assisted CommentAddedEvent event) {
    super(event, defaultGerritNameProvider);
    this.converter = converter;
  }

  public Optional<OrcData> getOrcData() {
    // fromNullable maps a null converter result to absent instead of passing null on.
    return Optional.fromNullable(converter.apply(this));
  }

  public interface Factory {
    CommentAddedNotificationEvent create(CommentAddedEvent event);
  }
}
