/*
 * Supplies JSch with exactly one SSH RSA identity, built from the site's ssh_rsa private key and
 * the '.pub' file beside it. The key pair is loaded on the first getIdentities call and the
 * resulting one-element Vector is then reused. If the load fails, nothing is cached. The
 * repository is read-only: add and remove calls throw, and the status always reports RUNNING.
 */
package com.galroto.gerrit.replication;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple {@link IdentityRepository} implementation that returns single
 * SSH RSA identity, loaded from the site's ssh_rsa key and its '.pub' file.
 */
@Singleton
class ReplicationIdentityRepository implements IdentityRepository {

  private static final Logger LOG = LoggerFactory
      .getLogger(ReplicationIdentityRepository.class);

  private final JSch jsch;
  private final String privKey;
  /**
   * Set on the first successful getIdentities call; a failed load leaves it null, so every later
   * call tries to load the key again.
   */
  private Vector<Identity> identites;

  @Inject
  ReplicationIdentityRepository(JSch jsch, SitePaths sitePaths) {
    this.jsch = jsch;
    // Only the private key path is stored; the public key path is derived from it when loading by
    // appending ".pub".
    this.privKey = sitePaths.ssh_rsa.toFile().getAbsolutePath();
  }

  @Override
  public boolean add(byte[] arg0) {
    // The identity set is fixed to the single site key, so add, remove and removeAll all throw
    // instead of changing it.
    throw new UnsupportedOperationException("add() call is not supported");
  }

  @Override
  public Vector<Identity> getIdentities() {
    if (identites == null) {
      identites = loadIdentities();
    }
    return identites;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public int getStatus() {
    return RUNNING;
  }

  @Override
  public boolean remove(byte[] key) {
    throw new UnsupportedOperationException("remove() call is not supported");
  }

  @Override
  public void removeAll() {
    throw new UnsupportedOperationException("removeAll() call is not supported");
  }

  private Vector<Identity> loadIdentities() {
    try {
      // A JSchException from a missing or malformed key file is logged with the key path, and null
      // is returned instead of propagating.
      final KeyPair keyPair = KeyPair.load(jsch, privKey, privKey + ".pub");
      Vector<Identity> identities = new Vector<Identity>(1);
      identities.add(new RsaIdentity(keyPair));
      return identities;
    } catch (JSchException e) {
      LOG.error(String.format("Cannot load keys (%s) for TeamForge replication.", privKey), e);
      return null;
    }
  }

  /**
   * Wraps a loaded KeyPair in JSch's Identity interface: the key blob, signatures and encryption
   * state come from the pair, while the algorithm and name are fixed strings.
   */
  private static class RsaIdentity implements Identity {

    private final KeyPair keyPair;

    RsaIdentity(KeyPair keyPair) {
      this.keyPair = keyPair;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean decrypt() {
      return keyPair.decrypt("");
    }

    @Override
    public String getAlgName() {
      return "ssh-rsa";
    }

    @Override
    public String getName() {
      return "ReplicationIdentity";
    }

    @Override
    public byte[] getPublicKeyBlob() {
      return keyPair.getPublicKeyBlob();
    }

    @Override
    public byte[] getSignature(byte[] data) {
      return keyPair.getSignature(data);
    }

    @Override
    public boolean isEncrypted() {
      return keyPair.isEncrypted();
    }

    @Override
    public boolean setPassphrase(byte[] arg0) throws JSchException {
      // The passphrase argument is ignored and success is always reported.
      return true;
    }
  }
}
