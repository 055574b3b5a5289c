/*
 * Common payload of the outgoing TeamForge events: a type tag, a creation time, a repository and a
 * TeamForge project, held in public final fields.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;

class AbstractEvent implements EventTransformer.Event {

  public final String eventType;
  public final String eventCreatedOn;
  public final Repository repository;
  public final TeamForgeProject project;

  /**
   * Self-typed builder: T is the concrete subclass builder, so the unchecked casts let chained
   * calls keep returning the subclass and reach its own setters, e.g.
   * withProject(p).withReason(r).
   */
  static class AbstractBuilder<T extends AbstractBuilder<?>> {
    protected String eventCreatedOn;
    protected Repository repository;
    protected TeamForgeProject project;

    @SuppressWarnings("unchecked")
    T withEventCreatedOn(String eventCreatedOn) {
      this.eventCreatedOn = eventCreatedOn;
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    T withRepository(Repository repository) {
      this.repository = repository;
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    T withProject(TeamForgeProject project) {
      this.project = project;
      return (T) this;
    }
  }

  /**
   * Subclasses pass their fixed TYPE string as eventType; nothing is checked, so a null project or
   * repository is stored as given.
   */
  protected AbstractEvent(String eventType, String eventCreatedOn, Repository repository, TeamForgeProject project) {
    this.eventType = eventType;
    this.eventCreatedOn = eventCreatedOn;
    this.repository = repository;
    this.project = project;
  }
}
