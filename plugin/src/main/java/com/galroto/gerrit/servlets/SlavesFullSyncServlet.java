/*
 * Enqueues a full sync of the replicas on each GET, with no input read from the request, after
 * printResponse has run.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.SlavesFullSyncScheduler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class SlavesFullSyncServlet extends AbstractSyncHttpServlet {

   private final Provider<SlavesFullSyncScheduler> scheduler;

   @Inject
   SlavesFullSyncServlet(Provider<SlavesFullSyncScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      // The scheduler comes from the provider at request time, not at construction.
      scheduler.get().enqueue();
   }

}
