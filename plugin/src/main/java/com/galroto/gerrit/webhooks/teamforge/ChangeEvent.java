/*
 * Common base of the change events. It adds ref, patch set and change data to the AbstractEvent
 * fields. Its ChangeBuilder extends the self-typed builder, so a subclass builder can chain common
 * and change setters in any order.
 */
package com.galroto.gerrit.webhooks.teamforge;

class ChangeEvent extends AbstractEvent {

  public final String ref;
  public final PatchSet patchSet;
  public final ChangeData change;

  /**
   * The casts are unchecked, so each subclass must bind T to itself, as ChangeAbandonEvent.Builder
   * does; otherwise a setter returns an object of the wrong type at run time.
   */
  static class ChangeBuilder<T extends ChangeBuilder<?>> extends AbstractBuilder<T> {

    protected String ref;
    protected PatchSet patchSet;
    protected ChangeData change;

    @SuppressWarnings("unchecked")
    T withRef(String ref) {
      this.ref = ref;
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    T withPatchSet(PatchSet patchSet) {
      this.patchSet = patchSet;
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    T withChange(ChangeData change) {
      this.change = change;
      return (T) this;
    }
  }

  public ChangeEvent(String eventType,
      Repository repository,
      TeamForgeProject project,
      String ref,
      String eventCreatedOn,
      PatchSet patchSet,
      ChangeData change) {
    super(eventType, eventCreatedOn, repository, project);
    this.ref = ref;
    this.patchSet = patchSet;
    this.change = change;
  }
}
