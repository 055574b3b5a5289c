// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import org.eclipse.jgit.transport.CredentialsProvider;

public interface CredentialsFactory {
  /** The credentials for a remote, or null when none are configured. */
  CredentialsProvider create(String remoteName);
}
