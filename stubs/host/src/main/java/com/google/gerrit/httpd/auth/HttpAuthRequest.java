// Stands in for the patched Gerrit host: credentials of an HTTP request, with the request itself
// so that a backend can read tokens and parameters from it.
package com.google.gerrit.httpd.auth;

import com.google.gerrit.server.auth.AuthRequest;

import javax.servlet.http.HttpServletRequest;

public class HttpAuthRequest extends AuthRequest {
  private final HttpServletRequest request;

  public HttpAuthRequest(HttpServletRequest request, String username, String password) {
    super(username, password);
    this.request = request;
  }

  public HttpServletRequest getRequest() {
    return request;
  }
}
