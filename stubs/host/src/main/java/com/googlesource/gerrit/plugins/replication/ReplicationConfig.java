// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.server.git.WorkQueue;

import java.util.List;

/** Where and how refs are replicated. */
public interface ReplicationConfig {
  /**
   * Only ALL exists here, while the plugin also has PROJECT_CREATION and PROJECT_DELETION.
   */
  enum FilterType {
    ALL
  }

  List<Destination> getDestinations(FilterType filterType);

  boolean isReplicateAllOnPluginStart();

  boolean isDefaultForceUpdate();

  boolean isEmpty();

  /** Stops the destinations; returns how many pending pushes were dropped. */
  int shutdown();

  void startup(WorkQueue workQueue);

  /** Seconds. */
  int getPushTimeout();

  /** Seconds. */
  int getSshCommandTimeout();

  /** Milliseconds. */
  int getSshConnectionTimeout();
}
