/*
 * Registers a JGit transport for the tf-repl scheme that reuses JGit's built-in SSH protocol but
 * swaps in the plugin's SshSessionFactory. The constructor finds the SSH protocol among JGit's
 * registered protocols by name and calls GerritKiller if no match is found. open delegates to that
 * protocol and then sets a factory from the provider on the resulting TransportGitSsh. Host and
 * path are required in a URI, while user, password and port are optional.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.GerritKiller;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportGitSsh;
import org.eclipse.jgit.transport.TransportProtocol;
import org.eclipse.jgit.transport.URIish;

/**
 * Custom transport protocol that uses our generated SSH keys.
 *
 * @see TransportGitSsh
 */
public class TeamForgeReplicationTransportProtocol extends TransportProtocol {
  public static final String SCHEME = "tf-repl";
  /**
   * Built once and unmodifiable, so getSchemes can return the same instance on every call.
   */
  private final Set<String> schemeSet =
      Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(SCHEME)));
  private final Provider<SshSessionFactory> factory;
  private TransportProtocol sshProto;

  @Inject
  TeamForgeReplicationTransportProtocol(final GerritKiller gerritKiller,
                                        final Provider<SshSessionFactory> factory) {
    this.factory = factory;
    for (TransportProtocol protocol : Transport.getTransportProtocols()) {
      // Matches on the localized text from JGitText, which is the name the built-in SSH protocol
      // reports.
      if (JGitText.get().transportProtoSSH.equals(protocol.getName())) {
        this.sshProto = protocol;
        break;
      }
    }
    if (null == sshProto) {
      gerritKiller.execute("Cannot find transport protocol for ssh in registered list of protocols");
    }
  }

  @Override
  public String getName() {
    return "TeamForgeReplication";
  }

  @Override
  public Set<String> getSchemes() {
    return schemeSet;
  }

  @Override
  public Set<URIishField> getRequiredFields() {
    return Collections.unmodifiableSet(EnumSet.of(URIishField.HOST, URIishField.PATH));
  }

  @Override
  public Set<URIishField> getOptionalFields() {
    return Collections.unmodifiableSet(EnumSet.of(URIishField.USER, URIishField.PASS,
                                                  URIishField.PORT));
  }

  @Override
  public int getDefaultPort() {
    return 29418;
  }

  @Override
  public boolean canHandle(final URIish uri, final Repository local, final String remoteName) {
    // The scheme is checked first, and the parent's canHandle then validates the URI's fields
    // against getRequiredFields and getOptionalFields.
    return SCHEME.equals(uri.getScheme()) && super.canHandle(uri, local, remoteName);
  }

  @Override
  public Transport open(final URIish uri, final Repository local, final String remote)
      throws NotSupportedException, TransportException {
    // The cast relies on the built-in SSH protocol returning a TransportGitSsh, and factory.get
    // runs on every open, so each transport receives whatever the provider supplies at that
    // moment.
    final TransportGitSsh transportGitSsh = (TransportGitSsh)this.sshProto.open(uri, local, remote);
    transportGitSsh.setSshSessionFactory(factory.get());
    return transportGitSsh;
  }
}
