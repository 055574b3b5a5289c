// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gerrit's SSH commands on a remote Gerrit, through its admin URL. */
public class GerritSshApi {
  private static final Logger LOG = LoggerFactory.getLogger(GerritSshApi.class);

  private final SshHelper sshHelper;

  @Inject
  protected GerritSshApi(SshHelper sshHelper) {
    this.sshHelper = sshHelper;
  }

  /** Sets HEAD of the project on the remote; true when the command succeeded. */
  protected boolean updateHead(URIish uri, Project.NameKey projectName, String newHead) {
    String cmd = String.format("gerrit set-head '%s' --new-head '%s'", projectName.get(), newHead);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      int code = sshHelper.executeRemoteSsh(uri, cmd, out);
      if (code != 0) {
        LOG.error("Cannot set HEAD of {} on {} to {}: {}", projectName.get(), uri, newHead,
            new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
      return code == 0;
    } catch (IOException e) {
      LOG.error("Cannot set HEAD of {} on {} to {}", projectName.get(), uri, newHead, e);
      return false;
    }
  }
}
