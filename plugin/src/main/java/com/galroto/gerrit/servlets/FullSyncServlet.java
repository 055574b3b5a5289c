/*
 * Handles a GET by calling printResponse and then enqueueing a full sync, with no input read from
 * the request. The scheduler is reached through an injected provider, so none is built when the
 * servlet is created.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.FullSyncScheduler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class FullSyncServlet extends AbstractSyncHttpServlet {

    private final Provider<FullSyncScheduler> fullSyncSchedulerProvider;

    @Inject
    FullSyncServlet(Provider<FullSyncScheduler> fullSyncServiceProvider) {
        this.fullSyncSchedulerProvider = fullSyncServiceProvider;
    }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      // The enqueue comes after printResponse, so the response is prepared whether or not
      // scheduling succeeds.
      fullSyncSchedulerProvider.get().enqueue();
   }
}
