/*
 * Wraps a Gerrit change-abandoned event as a review notification whose project and user come from
 * PatchSetRelatedEvent, and offers its orchestration payload through an injected converter.
 * Assisted injection supplies the Gerrit event through Factory, and the injector supplies the
 * rest.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.ChangeAbandonedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ChangeAbandonedNotificationEvent extends
    PatchSetRelatedEvent<ChangeAbandonedEvent> {
  private ChangeAbandonedToOrcReviewData converter;

  @Inject
  ChangeAbandonedNotificationEvent(
      GerritPersonIdentProvider defaultGerritNameProvider,
      ChangeAbandonedToOrcReviewData converter,
      @Assisted ChangeAbandonedEvent event) {
    super(event, defaultGerritNameProvider);
    this.converter = converter;
  }

  public Optional<OrcData> getOrcData() {
    // fromNullable turns a null result from the converter into absent, so callers test presence
    // instead of checking for null.
    return Optional.fromNullable(converter.apply(this));
  }

  public interface Factory {
    ChangeAbandonedNotificationEvent create(ChangeAbandonedEvent event);
  }
}
