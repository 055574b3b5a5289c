// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes replication problems to the log. */
public class ReplicationStateLogger implements ReplicationStateListener {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationStateLogger.class);

  @Override
  public void warn(String msg) {
    LOG.warn(msg);
  }

  @Override
  public void error(String msg, Throwable t) {
    LOG.error(msg, t);
  }
}
