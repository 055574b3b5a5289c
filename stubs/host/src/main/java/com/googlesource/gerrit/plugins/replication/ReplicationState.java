// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

public class ReplicationState {
  /** The outcome of pushing one ref, as {@link RefReplicatedEvent#status} names it. */
  public enum RefPushResult {
    SUCCEEDED,
    FAILED,
    NOT_ATTEMPTED
  }

  private ReplicationState() {
  }
}
