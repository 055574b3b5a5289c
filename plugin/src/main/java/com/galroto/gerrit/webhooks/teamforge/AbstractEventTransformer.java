/*
 * Holds the internal-ref switch and the prefix test shared by the change event transformers.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.google.gerrit.server.events.ProjectEvent;

abstract class AbstractEventTransformer<T extends ProjectEvent> implements EventTransformer<T> {

  protected final boolean ignoreInternalRefs;

  protected AbstractEventTransformer(boolean ignoreInternalRefs) {
    this.ignoreInternalRefs = ignoreInternalRefs;
  }

  /**
   * True only when filtering is on and the ref starts with one of four internal prefixes:
   * refs/changes/34/1234/1 is ignored, refs/heads/master is not. With filtering off the ref is
   * never read.
   */
  protected boolean ignore(String ref) {
    return ignoreInternalRefs
        && (ref.startsWith("refs/changes/")
            || ref.startsWith("refs/meta/")
            || ref.startsWith("refs/rewrite/")
            || ref.startsWith("refs/delete/"));
  }
}
