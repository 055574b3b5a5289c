/*
 * Handles a GET aimed at one replica and repository by reading both ids from the servlet path and
 * handing the replica to RefreshSlavesRepositoryExecutor. The repository id is only logged; the
 * executor receives the fixed "*refresh-all*" string with the replica id.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.workers.RefreshSlavesRepositoryExecutor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshSlavesRepositoryServlet extends HttpServlet {

   private final static Logger LOG = LoggerFactory.getLogger(RefreshSlavesRepositoryServlet.class);

   private final RefreshSlavesRepositoryExecutor executor;

   @Inject
   RefreshSlavesRepositoryServlet(RefreshSlavesRepositoryExecutor executor) {
      this.executor = executor;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      AbstractSyncHttpServlet.printResponse(resp);
      String replicaId = getReplicaId(req);
      String repoId = getRepositoryId(req);
      LOG.info("Refreshing replica: {}, repository: {}", replicaId, repoId);
      // Runs synchronously on the request thread through configure, rather than through a
      // scheduler as the sibling servlets do.
      executor.configure(replicaId, "*refresh-all*");
   }

   /**
    * Takes the segment before the last slash: for "/slaves/r1/repo2" the last slash is at 10 and
    * the previous one at 7, giving "r1". With a single leading slash, as in "/x", the result is
    * empty.
    */
   private String getReplicaId(HttpServletRequest req) {
      String path = req.getServletPath();
      int lastSlash = path.lastIndexOf('/');
      int oneBeforeLast = path.lastIndexOf('/', lastSlash - 1);
      return path.substring(oneBeforeLast + 1, lastSlash);
   }

   /**
    * Returns everything after the last slash, e.g. "repo2" from "/slaves/r1/repo2".
    */
   private String getRepositoryId(HttpServletRequest req) {
      return req.getServletPath().substring(req.getServletPath().lastIndexOf('/') + 1);
   }
}
