/*
 * Takes a project id from the request's extra path and enqueues a refresh for it. The enqueue
 * happens only if the id is non-empty and the IsProjectManagedByGerrit predicate accepts it.
 * printResponse runs first, so every request receives the same reply, including those that are
 * skipped without queuing anything.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.predicates.IsProjectManagedByGerrit;
import com.galroto.gerrit.schedulers.RefreshProjectScheduler;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshProjectServlet extends AbstractSyncHttpServlet {

   private final Provider<RefreshProjectScheduler> scheduler;
   private final IsProjectManagedByGerrit isManagedProject;

   @Inject
   RefreshProjectServlet(Provider<RefreshProjectScheduler> scheduler, IsProjectManagedByGerrit isManagedProject) {
      this.scheduler = scheduler;
      this.isManagedProject = isManagedProject;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      String projectId = getProjectId(req);
      if (Strings.isNullOrEmpty(projectId)) {
         return;
      }
      // Projects the predicate rejects are dropped silently, with no log entry and no change to
      // the response.
      if (!isManagedProject.test(projectId)) {
         return;
      }
      scheduler.get().enqueue(projectId);
   }

   /**
    * Drops the leading slash of the path info, so "/abc" becomes "abc" and a bare "/" gives an
    * empty id, which doGet rejects.
    */
   private String getProjectId(HttpServletRequest req) {
      return req.getPathInfo().substring(1);
   }
}
