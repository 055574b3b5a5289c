// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.events.RefEvent;

/** A push of a ref to a remote was queued. */
public class ReplicationScheduledEvent extends RefEvent {
  public static final String TYPE = "ref-replication-scheduled";

  public final String project;
  public final String ref;
  /** {@code host:port} of the push URL. */
  public final String targetNode;

  public ReplicationScheduledEvent(String project, String ref, String targetNode) {
    super(TYPE);
    this.project = project;
    this.ref = ref;
    this.targetNode = targetNode;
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
