/*
 * Answers GET requests that no other servlet claimed with 404 Not Found, logging the requested
 * path at debug level. Only doGet is overridden, so other HTTP methods keep HttpServlet's default
 * replies.
 */
package com.galroto.gerrit.httpd;

import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UnhandledEndPointServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory.getLogger(UnhandledEndPointServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String uri = req.getRequestURI();
    // The query string is appended only when non-empty, so /api/x with a=1 is logged as
    // /api/x?a=1.
    if(!Strings.isNullOrEmpty(req.getQueryString())) {
      uri = String.format("%s?%s", uri, req.getQueryString());
    }
    LOG.debug("Unhandled end point: {}", uri);

    // Setting the status as Not found
    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }
}
