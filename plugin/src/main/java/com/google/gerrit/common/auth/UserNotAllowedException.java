package com.google.gerrit.common.auth;

public class UserNotAllowedException extends AuthException {
  private static final long serialVersionUID = 1L;

  public UserNotAllowedException() {
  }

  public UserNotAllowedException(String msg) {
    super(msg);
  }
}
