/*
 * Enqueues a team refresh for the id given as the request's extra path. An empty id is logged and
 * ignored, and printResponse has already run by then, so the reply is the same either way.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.services.TeamRefresher;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshTeamServlet extends AbstractSyncHttpServlet {

   private static final Logger LOG = LoggerFactory.getLogger(RefreshTeamServlet.class);

   private final Provider<TeamRefresher.RefreshTeamScheduler> scheduler;

   @Inject
   RefreshTeamServlet(Provider<TeamRefresher.RefreshTeamScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      String teamId = getTeamId(req);
      // Empty ids are reported at info level, unlike the project servlet, which drops its rejects
      // silently.
      if (Strings.isNullOrEmpty(teamId)) {
         LOG.info("Empty team id was provided");
         return;
      }
      scheduler.get().enqueue(teamId);
   }

   private String getTeamId(HttpServletRequest req) {
      // Strips the leading slash: "/team7" yields "team7" and "/" yields the empty string, which
      // doGet rejects.
      return req.getPathInfo().substring(1);
   }

}
