/*
 * Shared helpers for the refresh servlets. printResponse writes a fixed plain-text acknowledgement
 * and closes the writer. splitPath breaks the request path into segments, from which each subclass
 * takes its name or id.
 */
package com.galroto.gerrit.servlets;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the sync API servlets. The requested work runs on the request thread, so the reply is
 * sent and closed first and the caller does not wait for the work.
 */
public abstract class AbstractSyncHttpServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   /**
    * Fixed body of every acknowledgement.
    */
   private static final String ACCEPTED = "OK\n";

   /**
    * Answers 200 "OK" and closes the response.
    */
   public static void printResponse(HttpServletResponse resp) throws IOException {
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
      // The length is counted in UTF-8 bytes to match the declared encoding; "OK\n" is 3 bytes.
      resp.setContentLength(ACCEPTED.getBytes(StandardCharsets.UTF_8).length);
      PrintWriter writer = resp.getWriter();
      writer.print(ACCEPTED);
      // Closing the writer ends the body, so the client has its full answer before the servlet
      // goes on.
      writer.close();
   }

   /**
    * Segments of the path below the servlet context, split on "/"; empty segments are kept, so
    * "/refresh/users/" ends with an empty segment.
    */
   protected static Iterable<String> splitPath(HttpServletRequest req) {
      // The context path is cut off, so with context "/gerrit" the URI "/gerrit/refresh/users/u1"
      // gives "/refresh/users/u1".
      String path = req.getRequestURI().substring(req.getContextPath().length());
      // A leading "/" gives an empty first segment, so "/refresh/users/u1" splits into "",
      // "refresh", "users", "u1".
      return Splitter.on('/').split(path);
   }
}
