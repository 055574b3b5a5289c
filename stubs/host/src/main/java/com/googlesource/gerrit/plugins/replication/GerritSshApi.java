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
    return execute(uri,
        String.format("gerrit set-head '%s' --new-head '%s'", projectName.get(), newHead),
        "set HEAD of " + projectName.get() + " to " + newHead);
  }

  /** Creates the project on the remote with HEAD on the given branch; true when it succeeded. */
  protected boolean createProject(URIish uri, Project.NameKey projectName, String head) {
    return execute(uri,
        String.format("gerrit create-project --branch '%s' '%s'", head, projectName.get()),
        "create " + projectName.get());
  }

  private boolean execute(URIish uri, String cmd, String what) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      int code = sshHelper.executeRemoteSsh(uri, cmd, out);
      if (code != 0) {
        LOG.error("Cannot {} on {}: {}", what, uri,
            new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
      return code == 0;
    } catch (IOException e) {
      LOG.error("Cannot {} on {}", what, uri, e);
      return false;
    }
  }
}
