/*
 * Handles GET on the projects refresh path by running RemoveDereplicatedProjects synchronously and
 * then answering 200 with "OK". Callers such as the periodic forcer can therefore treat the answer
 * as completion.
 */
package com.galroto.gerrit.replication.slave.httpd;

import com.galroto.gerrit.replication.slave.RemoveDereplicatedProjects;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes access to the projects TeamForge no longer replicates to this replica, then answers.
 * One removal runs at a time.
 */
@Singleton
class SlaveProjectsRefreshServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private final RemoveDereplicatedProjects removeDereplicatedProjects;

  @Inject
  SlaveProjectsRefreshServlet(RemoveDereplicatedProjects removeDereplicatedProjects) {
    this.removeDereplicatedProjects = removeDereplicatedProjects;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Locks the shared RemoveDereplicatedProjects instance, so concurrent GETs, and any other code
    // that locks the same object, run the removal one after another.
    synchronized (removeDereplicatedProjects) {
      removeDereplicatedProjects.run();
    }
    // Reached only after run returns. An exception from run propagates before any status or body
    // is written.
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/plain");
    resp.getWriter().println("OK");
  }
}
