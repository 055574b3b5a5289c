/*
 * Enqueues a repository refresh for the id taken from the last segment of the request path, as
 * split by splitPath. printResponse runs before the id is checked, so the reply does not depend on
 * whether work is queued.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshRepositoryScheduler;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshRepositoriesServlet extends AbstractSyncHttpServlet {

   private final Provider<RefreshRepositoryScheduler> scheduler;

   @Inject
   RefreshRepositoriesServlet(Provider<RefreshRepositoryScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      // Guava's Iterables.getLast throws if splitPath returns no segments; if the last segment is
      // empty, nothing is queued.
      String teamForgeRepoId = Iterables.getLast(splitPath(req));
      if (Strings.isNullOrEmpty(teamForgeRepoId)) {
         return;
      }
      scheduler.get().enqueue(teamForgeRepoId);
   }

}
