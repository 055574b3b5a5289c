/*
 * Hook servlet that acknowledges at once, then takes the last path segment as a user group name
 * and enqueues it on RefreshUserGroupScheduler. An empty name is acknowledged but ignored.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshUserGroupScheduler;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TeamForge hook: GET /refresh/groups/&lt;user group name&gt; queues a refresh of that user group name.
 */
@Singleton
public class RefreshUserGroupServlet extends AbstractSyncHttpServlet {

   private final Provider<RefreshUserGroupScheduler> scheduler;

   @Inject
   RefreshUserGroupServlet(Provider<RefreshUserGroupScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      // "/refresh/groups/devs" gives "devs", while a trailing slash gives "" and nothing is
      // enqueued.
      String id = Iterables.getLast(splitPath(req));
      if (Strings.isNullOrEmpty(id)) {
         return;
      }
      scheduler.get().enqueue(id);
   }
}
