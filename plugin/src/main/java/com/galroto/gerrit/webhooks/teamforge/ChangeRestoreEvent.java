/*
 * Outgoing event for a restored change, tagged change-restored, which adds the restorer and the
 * reason to the common change fields.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class ChangeRestoreEvent extends ChangeEvent {

  public static final String TYPE = "change-restored";

  public final Identity restorer;
  public final String reason;

  /**
   * Adds reason and restorer to the inherited setters; build() passes ref, time, restorer, reason,
   * patch set, change, repository and project in constructor order.
   */
  static class Builder extends ChangeBuilder<ChangeRestoreEvent.Builder> {

    private String reason;
    private Identity restorer;

    ChangeRestoreEvent build() {
      return new ChangeRestoreEvent(ref, eventCreatedOn, restorer, reason, patchSet, change, repository, project);
    }

    ChangeRestoreEvent.Builder withRestorer(Identity restorer) {
      this.restorer = restorer;
      return this;
    }

    ChangeRestoreEvent.Builder withReason(String reason) {
      this.reason = reason;
      return this;
    }
  }

  /**
   * Private, so the nested Builder is the only way to create this event.
   */
  private ChangeRestoreEvent(String ref,
      String eventCreatedOn,
      Identity restorer,
      String reason,
      PatchSet patchSet,
      ChangeData change,
      Repository repository,
      TeamForgeProject project) {
    super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
    this.restorer = restorer;
    this.reason = reason;
  }
}
