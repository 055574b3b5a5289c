package com.google.gerrit.common.auth;

/**
 * Credentials handed to an auth backend. It is a {@link com.google.gerrit.server.auth.AuthRequest}
 * so that it can reach backends through Gerrit's own {@code AuthBackend}; on top of that it can
 * check a password offered against the one it carries.
 */
public abstract class AuthRequest extends com.google.gerrit.server.auth.AuthRequest {

  protected AuthRequest(final String username, final String password) {
    super(username, password);
  }

  /**
   * Passes only when the request carries a password and the one given equals it.
   */
  public void checkPassword(final Object password) throws AuthException {
    if (getPassword() == null) {
      throw new MissingCredentialsException("Password is required");
    }
    if (!getPassword().equals(password)) {
      throw new InvalidCredentialsException("Password does not match");
    }
  }
}
