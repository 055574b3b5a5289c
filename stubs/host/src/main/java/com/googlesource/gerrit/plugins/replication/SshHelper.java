// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.io.StreamCopyThread;

/** Runs a command on a remote over SSH. */
public class SshHelper {
  private final Provider<SshSessionFactory> sshSessionFactory;
  private final int connectionTimeoutMs;
  private final int commandTimeoutSec;

  @Inject
  SshHelper(ReplicationConfig config, Provider<SshSessionFactory> sshSessionFactory) {
    this.sshSessionFactory = sshSessionFactory;
    this.connectionTimeoutMs = config.getSshConnectionTimeout();
    this.commandTimeoutSec = config.getSshCommandTimeout();
  }

  /** Returns the command's exit code; its output and error output go to {@code out}. */
  public int executeRemoteSsh(URIish uri, String cmd, OutputStream out) throws IOException {
    RemoteSession ssh =
        sshSessionFactory.get().getSession(uri, null, FS.DETECTED, connectionTimeoutMs);
    try {
      Process proc = ssh.exec(cmd, commandTimeoutSec);
      proc.getOutputStream().close();
      StreamCopyThread stdout = new StreamCopyThread(proc.getInputStream(), out);
      StreamCopyThread stderr = new StreamCopyThread(proc.getErrorStream(), out);
      stdout.start();
      stderr.start();
      try {
        int code = proc.waitFor();
        stdout.halt();
        stderr.halt();
        return code;
      } catch (InterruptedException e) {
        // On interrupt this stub keeps the thread's interrupt flag and throws IOException, while
        // the plugin stops waiting and goes on without raising an exception.
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while running " + cmd + " on " + uri, e);
      }
    } finally {
      ssh.disconnect();
    }
  }
}
