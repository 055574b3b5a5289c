/*
 * Obtains a replica's SSH host key by starting an SSH session to its hostname and port. It turns
 * off strict host key checking so the key exchange can go ahead, and it ignores a failed login. It
 * then reads the key the session received and wraps it as an SshHostKey. When no key was received,
 * or the session cannot be created, it logs the problem and returns an absent Optional.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the SSH host key of a {@link ReplicaDataSoapDO} slave by opening an
 * SSH session to it.
 */
@Singleton
class ReplicationSlaveSshHostKeyCache {

  private static final Logger LOG = LoggerFactory.getLogger(ReplicationSlaveSshHostKeyCache.class);
  private static final String STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";

  private final JSch jsch;

  @Inject
  ReplicationSlaveSshHostKeyCache(JSch jsch) {
    this.jsch = jsch;
  }

  Optional<TeamForgeBasedHostKeyRepo.SshHostKey> get(ReplicaDataSoapDO replica) {
    try {
      // The session always uses the user name "gerrit"; no credentials are set on it here.
      Session session = jsch.getSession("gerrit", replica.getHostname(), replica.getPort());
      // With strict checking off, JSch accepts a host key that is not yet known instead of
      // refusing it.
      session.setConfig(STRICT_HOST_KEY_CHECKING, "no");
      try {
        // Any exception from connect, such as a failed login, is logged and ignored, and finally
        // always disconnects before the key is read.
        session.connect();
      } catch (JSchException e) {
        // only the host key is needed, so a failed login is ignored
        LOG.info("Exception thrown during ssh connection, ignoring", e);
      } finally {
        session.disconnect();
      }

      // A null key means the connection ended before a key exchange completed.
      HostKey hostKey = session.getHostKey();
      if (hostKey == null) {
        LOG.error("Unable to get host key of slave: {}:{}", replica.getHostname(), replica.getPort());
        return Optional.absent();
      }

      return Optional.of(new TeamForgeBasedHostKeyRepo.SshHostKey(hostKey));

    } catch (JSchException e) {
      String msg = String.format("Got invalid host key from slave: %s:%d",
          replica.getHostname(), replica.getPort());
      LOG.error(msg, e);
      return Optional.absent();
    }
  }
}
