/*
 * Outgoing event for a merged change, tagged change-merged, which carries the submitter and, in
 * after, the resulting revision.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class ChangeMergeEvent extends ChangeEvent {

  public static final String TYPE = "change-merged";

  public final Identity submitter;
  public final String after;

  /**
   * Binding T to this class makes the inherited setters return it, so build() stays reachable at
   * the end of a chain.
   */
  static class Builder extends ChangeBuilder<Builder> {

    private String after;
    private Identity submitter;

    ChangeMergeEvent build() {
      return new ChangeMergeEvent(ref, eventCreatedOn, submitter, after, patchSet, change, repository, project);
    }

    ChangeMergeEvent.Builder withSubmitter(Identity submitter) {
      this.submitter = submitter;
      return this;
    }

    ChangeMergeEvent.Builder withAfter(String after) {
      this.after = after;
      return this;
    }
  }

  /**
   * Private; only the nested Builder creates instances.
   */
  private ChangeMergeEvent(String ref,
      String eventCreatedOn,
      Identity submitter,
      String after,
      PatchSet patchSet,
      ChangeData change,
      Repository repository, TeamForgeProject project) {
    super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
    this.submitter = submitter;
    this.after = after;
  }
}
