// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;

/** Queues a push of all refs of every project to every destination that replicates it. */
public class PushAll implements Runnable {
  public interface Factory {
    /**
     * The factory here takes no arguments, while the plugin's factory also takes a URL match, a
     * project filter and a replication state.
     */
    PushAll create();
  }

  private final ProjectCache projectCache;
  private final ReplicationConfig config;
  private final ReplicationQueue queue;

  @Inject
  PushAll(ProjectCache projectCache, ReplicationConfig config, ReplicationQueue queue) {
    this.projectCache = projectCache;
    this.config = config;
    this.queue = queue;
  }

  @Override
  public void run() {
    for (Project.NameKey project : projectCache.all()) {
      for (Destination d : config.getDestinations(ReplicationConfig.FilterType.ALL)) {
        if (d.wouldPushProject(project)) {
          queue.pushReference(d, project, Destination.ALL_REFS);
        }
      }
    }
  }
}
