/*
 * Carries an SSH login's user, optional host key password, optional public key and client address,
 * and checks an offered credential: a string goes to the parent's password check, and a key passes
 * only when it equals the stored one.
 */
package com.google.gerrit.common.auth;

import com.google.common.base.Objects;
import com.google.gerrit.common.Nullable;

import java.net.SocketAddress;
import java.security.PublicKey;

public class SshAuthRequest extends AuthRequest {
  private final PublicKey pubKey;
  private final SocketAddress clientAddress;

  public SshAuthRequest(final String user, final SocketAddress clientAddress) {
    this(user, null, null, clientAddress);
  }

  public SshAuthRequest(final String user, final String hostKeyPassword,
      final SocketAddress clientAddress) {
    this(user, hostKeyPassword, null, clientAddress);
  }

  public SshAuthRequest(final String user, final PublicKey pub,
      final SocketAddress clientAddress) {
    this(user, null, pub, clientAddress);
  }

  /**
   * Every other constructor delegates here, passing null for whichever of the password or key it
   * lacks.
   */
  public SshAuthRequest(final String user, final String hostKeyPassword,
      final PublicKey pub, final SocketAddress clientAddress) {
    super(user, hostKeyPassword);
    pubKey = pub;
    this.clientAddress = clientAddress;
  }

  @Nullable
  public PublicKey getPubKey() {
    return pubKey;
  }

  public SocketAddress getClientAddress() {
    return clientAddress;
  }

  @Override
  public void checkPassword(final Object passwordOrPublicKey)
      throws AuthException {
    if (passwordOrPublicKey instanceof String) {
      super.checkPassword(passwordOrPublicKey);

    } else if (passwordOrPublicKey instanceof PublicKey
        && Objects
            .equal(getPubKey(), passwordOrPublicKey)) {
      // Public key matches the request, so its valid.

    } else {
      // Reached for null, for any other type, and for a key that differs; with no stored key,
      // every offered key lands here.
      throw new InvalidCredentialsException();
    }
  }
}
