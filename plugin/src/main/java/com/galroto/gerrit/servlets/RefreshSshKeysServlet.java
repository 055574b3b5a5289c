/*
 * Hook servlet that acknowledges at once, then enqueues on SshKeysScheduler the user name taken
 * from the path segment before the last one.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.SshKeysScheduler;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TeamForge hook: GET /gerrit/users/&lt;user name&gt;/sshkeys queues a refresh of that user's SSH
 * keys.
 */
@Singleton
public class RefreshSshKeysServlet extends AbstractSyncHttpServlet {

   private final Provider<SshKeysScheduler> scheduler;

   @Inject
   RefreshSshKeysServlet(Provider<SshKeysScheduler> scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      // The user is the segment before the trailing "sshkeys".
      List<String> segments = Lists.newArrayList(splitPath(req));
      // "/gerrit/users/u1/sshkeys" splits into "", "gerrit", "users", "u1", "sshkeys", so index
      // size minus 2 gives "u1".
      String username = segments.get(segments.size() - 2);
      // An empty name, as in "/gerrit/users//sshkeys", is acknowledged but not enqueued.
      if (Strings.isNullOrEmpty(username)) {
         return;
      }
      scheduler.get().enqueue(username);
   }
}
