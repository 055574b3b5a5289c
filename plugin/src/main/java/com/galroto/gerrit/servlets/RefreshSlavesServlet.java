/*
 * Enqueues a refresh for one replica, whose id is the last segment of the servlet path. It reuses
 * the static printResponse from AbstractSyncHttpServlet without extending it, and logs each
 * request at info level.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshSlaveScheduler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshSlavesServlet extends HttpServlet {

   private final static Logger LOG = LoggerFactory.getLogger(RefreshSlavesServlet.class);

   private final Provider<RefreshSlaveScheduler> scheduler;

   @Inject
   RefreshSlavesServlet(Provider<RefreshSlaveScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      AbstractSyncHttpServlet.printResponse(resp);
      String replicaId = getReplicaId(req);
      LOG.info("Refreshing replica: {}", replicaId);
      // No emptiness check is made here, so a path ending in a slash enqueues an empty id.
      scheduler.get().enqueue(replicaId);
   }

   /**
    * For "/slaves/r1" this returns "r1"; with no slash at all, lastIndexOf gives -1 and the whole
    * path is returned.
    */
   private String getReplicaId(HttpServletRequest req) {
      String path = req.getServletPath();
      return path.substring(path.lastIndexOf('/') + 1);
   }

}
