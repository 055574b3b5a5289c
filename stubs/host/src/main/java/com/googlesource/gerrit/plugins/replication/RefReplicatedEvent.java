// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.events.RefEvent;

/** A ref was pushed to a remote; {@code ..all..} stands for a push of all refs of the project. */
public class RefReplicatedEvent extends RefEvent {
  public static final String TYPE = "ref-replicated";

  public final String project;
  public final String ref;
  /** {@code host:port} of the push URL. */
  public final String targetNode;
  /** A {@link ReplicationState.RefPushResult} name, in lower case. */
  public final String status;

  public RefReplicatedEvent(String project, String ref, String targetNode,
      ReplicationState.RefPushResult status) {
    super(TYPE);
    this.project = project;
    this.ref = ref;
    this.targetNode = targetNode;
    // NOT_ATTEMPTED becomes not_attempted here, while the plugin's RefPushResult.toString also
    // turns the underscore into a dash, giving not-attempted.
    this.status = status.name().toLowerCase();
  }

  @Override
  public Project.NameKey getProjectNameKey() {
    return new Project.NameKey(project);
  }

  @Override
  public String getRefName() {
    return ref;
  }
}
