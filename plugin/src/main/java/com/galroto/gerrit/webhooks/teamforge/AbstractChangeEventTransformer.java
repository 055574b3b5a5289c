/*
 * A change event is ignored exactly when its ref name fails the internal-ref prefix test inherited
 * from AbstractEventTransformer.
 */
package com.galroto.gerrit.webhooks.teamforge;

abstract class AbstractChangeEventTransformer<T extends com.google.gerrit.server.events.ChangeEvent>
    extends AbstractEventTransformer<T> {

  protected AbstractChangeEventTransformer(boolean ignoreInternalRefs) {
    super(ignoreInternalRefs);
  }

  @Override
  public boolean ignore(T event) {
    return ignore(event.getRefName());
  }
}
