package com.google.gerrit.common.auth;

/**
 * Kept under Gerrit's own {@code server.auth.AuthException}, so that a backend throwing it fits
 * Gerrit's {@code AuthBackend.authenticate}.
 */
public class AuthException extends com.google.gerrit.server.auth.AuthException {
  private static final long serialVersionUID = 1L;

  public AuthException() {
  }

  public AuthException(String msg) {
    super(msg);
  }

  public AuthException(Throwable why) {
    super(why);
  }

  public AuthException(String msg, Throwable why) {
    super(msg, why);
  }
}
