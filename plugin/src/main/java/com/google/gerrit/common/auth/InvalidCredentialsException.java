package com.google.gerrit.common.auth;

public class InvalidCredentialsException extends AuthException {
  private static final long serialVersionUID = 1L;

  public InvalidCredentialsException() {
  }

  public InvalidCredentialsException(String msg) {
    super(msg);
  }

  public InvalidCredentialsException(Throwable why) {
    super(why);
  }
}
