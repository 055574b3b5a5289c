/*
 * Outgoing event for an abandoned change, tagged change-abandoned, which adds the abandoner and
 * the reason to the common change fields.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class ChangeAbandonEvent extends ChangeEvent {

  public static final String TYPE = "change-abandoned";

  public final Identity abandoner;
  public final String reason;

  /**
   * Adds reason and abandoner to the inherited setters; build() passes ref, time, abandoner,
   * reason, patch set, change, repository and project in constructor order.
   */
  static class Builder extends ChangeBuilder<ChangeAbandonEvent.Builder> {

    private String reason;
    private Identity abandoner;

    ChangeAbandonEvent build() {
      return new ChangeAbandonEvent(ref, eventCreatedOn, abandoner, reason, patchSet, change, repository, project);
    }

    ChangeAbandonEvent.Builder withAbandoner(Identity abandoner) {
      this.abandoner = abandoner;
      return this;
    }

    ChangeAbandonEvent.Builder withReason(String reason) {
      this.reason = reason;
      return this;
    }
  }

  /**
   * Private, so the nested Builder is the only way to create this event.
   */
  private ChangeAbandonEvent(String ref,
      String eventCreatedOn,
      Identity abandoner,
      String reason,
      PatchSet patchSet,
      ChangeData change,
      Repository repository,
      TeamForgeProject project) {
    super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
    this.abandoner = abandoner;
    this.reason = reason;
  }
}
