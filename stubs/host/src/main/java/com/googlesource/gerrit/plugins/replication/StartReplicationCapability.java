// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.extensions.config.CapabilityDefinition;

public class StartReplicationCapability extends CapabilityDefinition {
  @Override
  public String getDescription() {
    return "Start Replication";
  }
}
