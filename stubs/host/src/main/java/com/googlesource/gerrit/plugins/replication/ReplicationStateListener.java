// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

/** Told of replication problems. */
public interface ReplicationStateListener {
  void warn(String msg);

  void error(String msg, Throwable t);
}
