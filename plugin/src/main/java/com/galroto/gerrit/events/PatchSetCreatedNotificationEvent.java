package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.galroto.gerrit.transports.orc.PatchSetCreateToOrcReviewData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Review event for a newly created patch set. Its ORC payload comes from the injected converter.
 */
public class PatchSetCreatedNotificationEvent extends
    PatchSetRelatedEvent<PatchSetCreatedEvent> {
  private PatchSetCreateToOrcReviewData converter;

  @Inject
  PatchSetCreatedNotificationEvent(
      GerritPersonIdentProvider defaultGerritNameProvider,
      PatchSetCreateToOrcReviewData converter,
      @Assisted PatchSetCreatedEvent event) {
    super(event, defaultGerritNameProvider);
    this.converter = converter;
  }

  public Optional<OrcData> getOrcData() {
    // A null converter result becomes absent instead of being returned as null.
    return Optional.fromNullable(converter.apply(this));
  }

  public interface Factory {
    /**
     * Assisted-inject factory: callers pass only the Gerrit event, and Guice supplies the rest.
     */
    PatchSetCreatedNotificationEvent create(PatchSetCreatedEvent event);
  }
}
