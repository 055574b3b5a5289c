/*
 * Hook servlet that enqueues the last path segment as a user name on RefreshUserScheduler, and
 * only then acknowledges. The other refresh servlets reply first.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshUserScheduler;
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
 * TeamForge hook: GET /refresh/users/&lt;user name&gt; refreshes that user name. The refresh runs
 * before the reply, so the repository browser, which calls this for a user new to Gerrit, finds
 * the account once the call answers.
 */
@Singleton
public class RefreshUserServlet extends AbstractSyncHttpServlet {

   private final Provider<RefreshUserScheduler> scheduler;

   @Inject
   RefreshUserServlet(Provider<RefreshUserScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      String id = Iterables.getLast(splitPath(req));
      if (!Strings.isNullOrEmpty(id)) {
         // Called before the reply is written, so the acknowledgement goes out only after enqueue
         // returns.
         scheduler.get().enqueue(id);
      }
      // The acknowledgement is sent even for an empty name, which enqueues nothing.
      printResponse(resp);
   }
}
