/*
 * Wraps a Gerrit draft-published event as a review notification with project and user set by
 * PatchSetRelatedEvent and orchestration data from an injected converter. Assisted injection
 * supplies the Gerrit event through Factory.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.DraftPublishedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class DraftPublishedNotificationEvent extends
    PatchSetRelatedEvent<DraftPublishedEvent> {
  private final DraftPublishedToOrcReviewData converter;

  @Inject
  DraftPublishedNotificationEvent(
      GerritPersonIdentProvider defaultGerritNameProvider,
      DraftPublishedToOrcReviewData converter,
      @Assisted DraftPublishedEvent event) {
    super(event, defaultGerritNameProvider);
    this.converter = converter;
  }

  public Optional<OrcData> getOrcData() {
    // A null from the converter becomes absent via fromNullable, so callers test presence rather
    // than null.
    return Optional.fromNullable(converter.apply(this));
  }

  public interface Factory {
    DraftPublishedNotificationEvent create(DraftPublishedEvent event);
  }
}
