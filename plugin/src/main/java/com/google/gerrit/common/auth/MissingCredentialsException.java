package com.google.gerrit.common.auth;

public class MissingCredentialsException extends AuthException {
  private static final long serialVersionUID = 1L;

  public MissingCredentialsException() {
  }

  public MissingCredentialsException(String msg) {
    super(msg);
  }
}
